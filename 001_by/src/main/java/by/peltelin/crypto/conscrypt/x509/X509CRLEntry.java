/*
 * Holds one CRL parsed from a file by the standard X.509 CertificateFactory, with static helpers
 * that read a CRL from a file and write one back in encoded form. The file's timestamp is recorded
 * at construction. getCRL re-parses the file only when reloading is enabled and that timestamp has
 * changed.
 */
package by.peltelin.crypto.conscrypt.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class X509CRLEntry extends FileEntry {
    private X509CRL crl;
    private boolean reloadModifiedCRL;

    public X509CRLEntry(File file, boolean reloadModifiedCRL) throws IOException, CertificateException, CRLException {
        super(file, true);
        load(null);
        this.reloadModifiedCRL = reloadModifiedCRL;
    }
    
    X509CRLEntry(File file, boolean reloadModifiedCRL, X509CRL crl) throws IOException, CertificateException, CRLException {
        super(file, true);
        load(crl);
        this.reloadModifiedCRL = reloadModifiedCRL;
    }

	public X509CRL getCRL() throws CertificateException, IOException, CRLException {
    	if (reloadModifiedCRL && isModified()) {
			load(null);
		}
        return crl;
    }

	public static X509CRL loadCRL(File file) throws CertificateException, CRLException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        FileInputStream fis = null;
        try {
	        fis = new FileInputStream(file);
	        X509CRL c = (X509CRL)cf.generateCRL(fis);
	        return c;
        }
        finally {
        	if(fis != null) {
        		fis.close();
        	}
        }
	}
	
	/**
	 * Overwrites the file with crl.getEncoded(). The finally block closes the stream even when the
	 * write fails.
	 */
	public static void saveCRL(File file, X509CRL crl) throws IOException, CRLException {
        FileOutputStream fos = null;
        try {
        	fos = new FileOutputStream(file);
        	fos.write(crl.getEncoded());
        }
        finally {
        	if(fos != null) {
        		fos.close();
        	}
        }
	}

	/**
	 * A missing path or a directory gives a null CRL. Otherwise a CRL passed in is used as is,
	 * without reading the file.
	 */
	private void load(X509CRL opt) throws CertificateException, CRLException, IOException {
    	if(!isFileExists()) {
    		crl = null;
    		return;
    	}
    	
    	if (opt != null) {
    		crl = opt;
    	}
    	else {
    		crl = loadCRL(file);
    	}
    }
}
