/*
 * Holds one X.509 certificate parsed from a file and re-parses it when getCertificate sees that
 * the file's last-modified time has changed. A missing file, or a path that is a directory, gives
 * null instead of throwing.
 */
package by.peltelin.crypto.conscrypt.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509CertEntry extends FileEntry {
    private X509Certificate cert;

    public X509CertEntry(File file) throws IOException, CertificateException {
        super(file, true);
        load();
    }

    public X509Certificate getCertificate() throws CertificateException, IOException {
        if (isModified()) {
        	load();
		}
        return cert;
    }
    
	/**
	 * Opens the file and has the standard X.509 CertificateFactory read one certificate from it.
	 * The finally block closes the stream even if parsing throws.
	 */
	public static X509Certificate loadCertificate(File file) throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        FileInputStream fis = null;
        try {
	        fis = new FileInputStream(file);
	        X509Certificate c = (X509Certificate)cf.generateCertificate(fis);
	        return c;
        }
        finally {
        	if(fis != null) {
        		fis.close();
        	}
        }
	}

	private void load() throws CertificateException, IOException {
    	if(!isFileExists()) {
    		cert = null;
    		return;
    	}
    	
    	cert = loadCertificate(file);
    }
}
