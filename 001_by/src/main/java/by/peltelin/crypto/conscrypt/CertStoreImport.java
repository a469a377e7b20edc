/*
 * Declares the steps for importing a CRL into a certificate store: wrap a CRL in a handle, look up
 * an older handle for a CRL, and import a new handle; each step may throw CertStoreException.
 */
package by.peltelin.crypto.conscrypt;

import java.security.cert.CertStoreException;
import java.security.cert.X509CRL;

interface CertStoreImport {
	
	CertStoreEntryHandle<X509CRL> createCRLHandle(X509CRL crl) throws CertStoreException;
    
	CertStoreEntryHandle<X509CRL> findOldCRL(X509CRL crl) throws CertStoreException;
    
	boolean importCRL(CertStoreEntryHandle<X509CRL> newCRLHandle) throws CertStoreException;
}
