package by.peltelin.crypto.conscrypt.x509;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the certificates of every file in a directory, read again when the directory's
 * modification time changes.
 */
public class X509CertDirEntry extends FileEntry {
    private List<X509CertEntry> entries;

    public X509CertDirEntry(File file, boolean shouldExist) {
        super(file, shouldExist);
    }

    /**
     * A file that fails to parse aborts the reload and keeps the previous list.
     */
    public synchronized List<X509CertEntry> getEntries() throws CertificateException, IOException {
        // A null list forces the first load; after that the files are read again only when
        // isModified reports a change.
        if (entries == null || isModified()) {
            if (!isDirectoryExists()) {
                if (isShouldExist()) {
                    throw new IOException("File " + file + " does not exist or is not a directory.");
                }
                // A directory that need not exist reads as empty instead of failing.
                entries = Collections.emptyList();
            } else {
                List<X509CertEntry> result = new ArrayList<X509CertEntry>();
                // Subdirectories are skipped, and each regular file becomes one entry.
                for (File certFile : file.listFiles()) {
                    if (certFile.isFile()) {
                        result.add(new X509CertEntry(certFile));
                    }
                }
                entries = result;
            }
        }
        // The returned list is shared with later callers and must not be changed.
        return entries;
    }

    /**
     * A null selector matches every certificate.
     */
    public List<X509Certificate> getCertificates(CertSelector selector) throws CertificateException, IOException {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        for (X509CertEntry entry : getEntries()) {
            // An entry may hold no certificate, and those entries are skipped.
            X509Certificate cert = entry.getCertificate();
            if (cert != null && (selector == null || selector.match(cert))) {
                result.add(cert);
            }
        }
        return result;
    }
}
