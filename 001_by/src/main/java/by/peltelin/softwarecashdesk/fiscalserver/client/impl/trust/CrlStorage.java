/*
 * Keeps certificate revocation lists as files in an app-private folder, one file per key. put and
 * get both turn the key into a SHA-1 hex name ending in ".c0", so the same key always reaches the
 * same file and a later put replaces the earlier list. Reads go from the file name into an
 * in-memory byte buffer and then into the DER parser. getAll and getCount see every ".c0" file in
 * the folder, whichever key wrote it.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import android.content.Context;

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.util.ArrayList;

public class CrlStorage implements CrlStorageFacility {
    private final Context context;
    private final File crlDir;

    public CrlStorage(Context context) {
        this.context = context;
        // Files live in an "avcrl" folder under the app's internal files directory; mkdirs does
        // nothing when the folder already exists.
        crlDir = new File(context.getFilesDir(), "avcrl");
        crlDir.mkdirs();
    }

    @Override
    public void put(String key, OpenSSLX509CRL crl) throws CRLException, IOException {
        String fileName = prepareFilename(key);
        saveCrl(crl, fileName);
    }

    @Override
    public OpenSSLX509CRL get(String key) throws OpenSSLX509CertificateFactory.ParsingException {
        final String fileName = prepareFilename(key);
        return getOpenSSLX509CRL(fileName);
    }

    /**
     * Returns null both when no file has this name and when reading fails with IOException; only a
     * ParsingException reaches the caller.
     */
    private OpenSSLX509CRL getOpenSSLX509CRL(String fileName) throws OpenSSLX509CertificateFactory.ParsingException {
        try {
            File f = new File(crlDir, fileName);
            if (!f.exists()) {
                return null;
            }

            FileInputStream inputStream = new FileInputStream(f);
            OpenSSLX509CRL crl = getOpenSSLX509CRL(inputStream);
            return crl;
        } catch (IOException e) {

        }

        return null;
    }

    private OpenSSLX509CRL getOpenSSLX509CRL(InputStream inputStream) throws IOException, OpenSSLX509CertificateFactory.ParsingException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = loadStreamBytes(outputStream, inputStream);
        ByteArrayInputStream inp = new ByteArrayInputStream(data);
        OpenSSLX509CRL crl = OpenSSLX509CRL.fromX509DerInputStream(inp);
        return crl;
    }

    /**
     * Copies the whole stream in 8192-byte chunks until read returns -1 at the end, and closes
     * inputStream on both the normal and the failing path, so the caller hands the stream over.
     */
    private byte[] loadStreamBytes(ByteArrayOutputStream outputStream, InputStream inputStream) throws IOException {
        int read;
        do {
            try {
                byte[] buf = new byte[8192];
                read = inputStream.read(buf);
                if (read > 0) {
                    outputStream.write(buf, 0, read);
                }
            } catch (Throwable e) {
                inputStream.close();
                throw e;
            }
        } while (read > 0);
        inputStream.close();

        return outputStream.toByteArray();
    }

    @Override
    public ArrayList<OpenSSLX509CRL> getAll() {
        File[] files = getCrlFiles();
        ArrayList<OpenSSLX509CRL> crlList = new ArrayList<OpenSSLX509CRL>();
        // listFiles gives null when the folder can't be listed, and that case yields an empty
        // list.
        if (files != null) {
            for (File f : files) {
                String fileName = f.getName();
                OpenSSLX509CRL crl = loadCrl(fileName);
                if (crl != null) {
                    crlList.add(crl);
                }
            }
        }
        return crlList;
    }

    /**
     * Counts matching files without parsing them, so the count can be larger than getAll's result
     * when a file fails to load.
     */
    @Override
    public int getCount() {
        File[] files = getCrlFiles();
        if (files != null) {
            return files.length;
        } else {
            return 0;
        }
    }

    /**
     * Turns a parse failure into null, so getAll skips that file and goes on to the rest.
     */
    private OpenSSLX509CRL loadCrl(String fileName) {
        try {
            OpenSSLX509CRL crl = getOpenSSLX509CRL(fileName);
            return crl;
        } catch (OpenSSLX509CertificateFactory.ParsingException e) {
            return null;
        }
    }

    private File[] getCrlFiles() {
        return crlDir.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        // Only names with the ".c0" suffix count, which matches
                                        // what prepareFilename produces.
                                        return pathname.getName().endsWith(".c0");
                                    }
                                }
        );
    }

    private void saveCrl(OpenSSLX509CRL crl, String fileName) throws CRLException, IOException {
        File f = new File(crlDir, fileName);
        byte[] encoded = crl.getEncoded();
        // Opening without append truncates any earlier file for the same key before writing.
        FileOutputStream outputStream = new FileOutputStream(f);
        try {
            outputStream.write(encoded);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Any key, whatever characters it has, becomes 40 hex digits of SHA-1 plus ".c0", 43
     * characters in all.
     */
    private String prepareFilename(String key) {
        return calcSHA1(key) + ".c0";
    }

    private static String calcSHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] textBytes = text.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 or UTF-8 is unavailable, the name falls back to the fixed string
            // "_unknown".
            return "_unknown";
        } catch (UnsupportedEncodingException e) {
            return "_unknown";
        }
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Emits two lowercase hex digits per byte, high nibble first, and the & 0x0F drops
            // sign-extension bits. Example: byte 0xA3 is -93; (b >>> 4) & 0x0F gives 10, which is
            // 'a', then b & 0x0F gives 3, so "a3".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs twice, because the check sees two_halfs first as 0 and then as 1.
            do {
                buf.append((char) (((0 <= halfbyte) && (halfbyte <= 9)) ? ('0' + halfbyte) : ('a' + (halfbyte - 10))));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
