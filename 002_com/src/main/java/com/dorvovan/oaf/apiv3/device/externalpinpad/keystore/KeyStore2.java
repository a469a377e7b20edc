package com.dorvovan.oaf.apiv3.device.externalpinpad.keystore;

import android.app.ActivityThread;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.externalpinpad.keystore.entity.KeyEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's record of the master keys it loaded: one KeyEntry per key index, kept in the file
 * pinpad_keys in the app's files folder, one entry a line (index, slot, type, MAC, PIN, TD and
 * ENC key slots). Every change is written at once.
 */
public class KeyStore2 {
    private static final String FILE_NAME = "pinpad_keys";

    /**
     * The path comes from ActivityThread.currentApplication() when the store is built, so building
     * one needs the application to exist.
     */
    private final File file = new File(ActivityThread.currentApplication().getFilesDir(), FILE_NAME);
    /**
     * TreeMap keeps entries sorted by index, so the file is always written in ascending index
     * order.
     */
    private final Map<Integer, KeyEntry> entries = new TreeMap<>();

    public KeyStore2() {
        // With no file yet the store starts empty; the first change creates the file.
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line with fewer than seven fields throws ArrayIndexOutOfBoundsException and a
                // bad number throws NumberFormatException. Both are RuntimeException, so only that
                // line is skipped.
                String[] f = line.split(",");
                KeyEntry entry;
                try {
                    entry = new KeyEntry(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                    entry.setMacKeyIndex(Integer.parseInt(f[3]));
                    entry.setPinKeyIndex(Integer.parseInt(f[4]));
                    entry.setTdKeyIndex(Integer.parseInt(f[5]));
                    entry.setEncKeyIndex(Integer.parseInt(f[6]));
                } catch (RuntimeException e) {
                    LogUtils.error("key store line unreadable: {}", e);
                    continue;
                }
                // A later line with the same index replaces an earlier one.
                entries.put(entry.getIndex(), entry);
            }
        } catch (IOException | RuntimeException e) {
            // Entries read before the failure are kept, so the store goes on with those only.
            LogUtils.error("key store unreadable: {}", e);
        }
    }

    public KeyEntry find(int index) {
        return entries.get(index);
    }

    /** Adds the entry, or replaces the one with the same index. */
    public void save(KeyEntry entry) {
        // The map changes before the write. A failed write is only logged, and the next write that
        // works brings the file up to date.
        entries.put(entry.getIndex(), entry);
        write();
    }

    /** Removes the entry of index; returns its slot, or -1 when there was none. */
    public int delete(int index) {
        KeyEntry removed = entries.remove(index);
        // The file is written even when no entry was removed.
        write();
        return removed == null ? -1 : removed.getRealIndex();
    }

    public void deleteAll() {
        entries.clear();
        write();
    }

    public List<KeyEntry> findAll() {
        return new ArrayList<>(entries.values());
    }

    /** Nothing is held open; changes are already written. */
    public void close() {
    }

    private void write() {
        // FileWriter truncates first, so every change rewrites the whole store.
        try (Writer writer = new FileWriter(file)) {
            for (KeyEntry e : entries.values()) {
                // The field order must match the parsing in the constructor: index, slot, type,
                // MAC, PIN, TD, ENC.
                writer.write(e.getIndex() + "," + e.getRealIndex() + "," + e.getKeyType() + "," + e.getMacKeyIndex() + ","
                        + e.getPinKeyIndex() + "," + e.getTdKeyIndex() + "," + e.getEncKeyIndex() + "\n");
            }
        } catch (IOException e) {
            LogUtils.error("key store not written: {}", e);
        }
    }
}
