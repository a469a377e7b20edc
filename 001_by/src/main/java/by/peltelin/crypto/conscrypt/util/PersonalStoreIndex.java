package by.peltelin.crypto.conscrypt.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Personal store index class allows to parse the index file and operate with it
 */
public class PersonalStoreIndex {

    /**
     * Raw encoded lines as read from or written to the index file; parsing into StoreEntry objects
     * happens separately, so a line can be kept even when it would fail to parse.
     */
    private List<String> entries = new ArrayList<String>();

    private static final String INDEX_ENCODING = "UTF-8";

    /**
     * The name is the uppercase-or-lowercase hex form of the SHA-1 of the DER encoding, so a
     * 20-byte digest gives a 40-character name; the same certificate always yields the same name.
     */
    public static String generateCertName(X509Certificate cert)
                    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(cert.getEncoded());
        byte[] digest = md.digest();
        return ByteArrayUtil.toHexString(digest);
    }

    /**
     * Loads the non-empty lines of the index file into the internal list of encoded entries
     * @param f File corresponding the index file. If not exists nothing poccurs
     * @throws IOException
     */
    public synchronized void load(File f) throws IOException {
        // A missing index file means an empty store: the list is left as it was and no exception
        // is thrown.
        if (!f.exists()) {
            return;
        }

        // Entries are read as UTF-8 so they match what save writes; changing one encoding without
        // the other corrupts non-ASCII labels.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), INDEX_ENCODING));

        String line = null;
        int lines = 0;
        try {
            while ((line = br.readLine()) != null) {
                lines++;
                // Blank lines are dropped, so a trailing newline or an empty line does not become
                // an entry that would fail parsing.
                if (line.length() > 0) {
                    // Entries are appended, not replaced; calling load twice on the same object
                    // duplicates every line.
                    entries.add(line);
                }
            }
        } finally {
            br.close();
        }
    }

    public static File getIndexFile() {
        File myDir = getAvPKIDir("MY");
        return new File(myDir, "indexfile");
    }

    /**
     * Saves the list of internal entries to the index file
     * @param f File corresponding the index file. If not exists the new one file will be created (including the parent directories)
     * @throws IOException
     */
    public synchronized void save(File f) throws IOException {
        // The absolute form is taken first so a bare relative name still has a non-null parent
        // directory.
        File parent = f.getAbsoluteFile().getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create personal store directory: " + parent.getAbsolutePath());
        }

        if (!f.exists() && !f.createNewFile()) {
            throw new IOException("Could not create personal store index file: " + f.getAbsolutePath());
        }

        if (!f.isFile()) {
            throw new IOException("Personal store index file could not be a directory");
        }

        // Opening the stream truncates the file, so the whole list is rewritten each time rather
        // than appended.
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f), INDEX_ENCODING);
        try {
            for (String entry : entries) {
                String encodedString = entry;
                osw.write(encodedString);
                // Each entry ends with a newline, which load splits on; an entry holding a raw
                // newline would come back as two lines.
                osw.write('\n');
            }
            
        } finally {
            osw.close();
        }
    }

    public List<String> getEntries() {
        // The live list is returned, so callers change what the next save writes.
        return entries;
    }

    static File getAvPKIDir(String dir) {

        // The store lives under the user's home directory, e.g. home/.avpki/MY for the personal
        // store.
        String home = System.getProperty("user.home");

        File ca = new File(home, ".avpki");
        return new File(ca, dir);
    }

    public static class StoreEntry {

        private static final char EQ_DELIMITER = '=';
        private static final char COMMA_DELIMITER = ',';
        private static final char ESCAPE_SYMBOL = '\\';

        /**
         * A LinkedHashMap keeps insertion order, so toEncodedString writes keys in the order they
         * were parsed or set.
         */
        private HashMap<String, String> entries = new LinkedHashMap<String, String>();
        private File certFile;

        /**
         * Parses the encoded string with CSV-like format. It parses key/value pair delimited by comma. One entry itself delimited with equals ('key1=value1,key2=value2')
         * '\' is a symbol for escaping the special symbol ('\,' for comma character, '\=' for equals, '\\' for backward slash)
         * @param line the encoded string
         * @param x line number (position in index file)
         * @return the StoreEntry with all parsed entries set
         * @throws PersonalStoreIndexParsingException
         */
        public static StoreEntry parse(String line, int x) throws PersonalStoreIndexParsingException {
            // x is used only in error messages; i is the 1-based position just after the character
            // that triggered an error.
            StoreEntry entry = new StoreEntry();
            String key = "";
            String t = "";

            int i = 0;
            while (i < line.length()) {
                // i is advanced before the switch, so reported positions point one past the
                // offending character.
                char c = line.charAt(i++);
                switch (c) {
                case COMMA_DELIMITER:
                    putEntry(entry, key, t, x, i);
                    t = "";
                    key = "";
                    break;

                case ESCAPE_SYMBOL:
                    // A backslash as the last character has nothing to escape and is rejected.
                    if (line.length() == i) {
                        throw new PersonalStoreIndexParsingException("Unexpected end of index line " + x);
                    }
                    char escaped = line.charAt(i++);
                    switch (escaped) {
                    case ESCAPE_SYMBOL:
                    case EQ_DELIMITER:
                    case COMMA_DELIMITER:
                        t += escaped;
                        break;
                    default:
                        throw new PersonalStoreIndexParsingException(
                                        "Unexpected escaped character '" + escaped +
                                        "' at line " +
                                        x +
                                        ", position " +
                                        i + ". Characters that may be escaped: " + COMMA_DELIMITER + EQ_DELIMITER + ESCAPE_SYMBOL
                                );
                    }
                    break;

                case EQ_DELIMITER:
                    // A second unescaped '=' in one pair is an error; values containing '=' must
                    // be written as '\='.
                    if (key.length() != 0) {
                        throw new PersonalStoreIndexParsingException("Unexpected entry key delimiter at line " + x + ", position " + i);
                    } else {
                        // Text before the first '=' becomes the key; a pair without '=' keeps an
                        // empty key and putEntry rejects it.
                        key = t;
                        t = "";
                    }
                    break;
                default:
                    t += c;
                    break;
                }

            }

            /** Put the last entry **/
            putEntry(entry, key, t, x, i);

            // Validate entry attributes
            entry.validate();

            String certName = entry.getCertName();
            if (certName != null && certName.trim().length() > 0) {
                // The certificate path is derived from cert_name, e.g.
                // home/.avpki/MY/certs/<cert_name>; without a usable cert_name certFile stays
                // null.
                entry.setCertFile(new File(getAvPKIDir("MY/certs"), certName));
            }

            return entry;
        }

        /**
         * Checks and puts the pair to internal entries
         * @param entry the entry receiving the pair
         * @param key the entry key, must not be empty
         * @param value the entry value
         * @param x line number (position in index file)
         * @param i symbol index
         * @throws PersonalStoreIndexParsingException
         */
        private static void putEntry(StoreEntry entry, String key, String value, int x, int i) throws PersonalStoreIndexParsingException {
            if (key.length() == 0) {
                throw new PersonalStoreIndexParsingException("Unexpected empty entry key at line " + x + ", position " + i);
            }
            // A repeated key overwrites the earlier value but keeps its original position in the
            // order.
            entry.entries.put(key, value);
        }

        private void setCertFile(File f) {
            this.certFile = f;
        }

        /**
         * Validates the StoreEntry object. It must have NOT empty 'prov' and 'label' values
         * @throws PersonalStoreIndexParsingException
         */
        private void validate() throws PersonalStoreIndexParsingException {
            String providerType = getProviderType();
            if (providerType == null || providerType.trim().length() == 0) {
                throw new PersonalStoreIndexParsingException("'prov' entry does not exist or empty");
            }

            String label = getLabel();
            if (label == null || label.trim().length() == 0) {
                throw new PersonalStoreIndexParsingException("'label' entry does not exist or empty");
            }
        }

        public String getProviderType() {
            return entries.get("prov");
        }

        public void setProviderType(String providerType) {
            entries.put("prov", providerType);
        }

        public String getLabel() {
            return entries.get("label");
        }

        public void setLabel(String label) {
            entries.put("label", label);
        }

        public String getCertName() {
            return entries.get("cert_name");
        }

        public void setCertName(String certName) {
            // The file is set from the name here too, so entries built in code match ones built by
            // parse.
            setCertFile(new File(getAvPKIDir("MY/certs"), certName));
            entries.put("cert_name", certName);
        }

        public String getDeviceSerial() {
            return entries.get("device_serial");
        }

        public void setDeviceSerial(String deviceSerial) {
            entries.put("device_serial", deviceSerial);
        }

        /**
         * The live map is returned; changes to it show up in toEncodedString.
         */
        public HashMap<String, String> getEntries() {
            return entries;
        }

        public File getCertFile() {
            return certFile;
        }

        /**
         * False when no cert_name was given, when the file is absent, or when the path is a
         * directory.
         */
        public boolean isCertExists() {
            return certFile != null && certFile.exists() && certFile.isFile();
        }

        /**
         * Converts the internal entries collection to the encoded string in ('key1=value1,key2=value2') format
         * @return the encoded string
         */
        public String toEncodedString() {
            StringBuilder sb = new StringBuilder();

            for (String key : entries.keySet()) {
                sb.append(escape(key));
                sb.append('=');
                sb.append(escape(entries.get(key)));
                sb.append(',');
            }

            if (entries.size() > 0) {
                // Removes the trailing comma after the last pair; an empty map gives an empty
                // string.
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }

        private Object escape(String value) {
            String entry = value;
            // Backslashes are escaped first; doing it after the other replacements would double
            // the backslashes they add.
            entry = entry.replaceAll("\\\\", "\\\\\\\\");
            entry = entry.replaceAll(",", "\\\\,");
            entry = entry.replaceAll("=", "\\\\=");
            return entry;
        }

        @Override
        public String toString() {
            return "StoreEntry [entries=" + entries + "]";
        }

    }
}
