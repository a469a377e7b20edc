/*
 * Supplies CA certificates and CRLs to the Java CertStore framework from one of two back ends
 * chosen once in the constructor. On Windows, native methods read and import through a loaded JNI
 * library; elsewhere, directory readers work over .avpki/CA/certs and .avpki/CA/crls in the user's
 * home. When the parameters are import parameters, the constructor also installs a CertStoreImport
 * that finds the stored CRL for an issuer, makes handles and imports a replacement through the
 * same back end. The win flag then routes both lookup methods.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.ByteArrayUtil;
import by.peltelin.crypto.conscrypt.util.NativeLibraryLoader;
import by.peltelin.crypto.conscrypt.x509.X509CRLDirEntry;
import by.peltelin.crypto.conscrypt.x509.X509CRLEntry;
import by.peltelin.crypto.conscrypt.x509.X509CertDirEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AvCACertStore extends CertStoreSpi {

	public AvCACertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		super(params);
		// The refresh interval, passed only to the directory back end, starts at a default of 20
		// minutes, then comes from the parameters, then from a system property in minutes; the
		// last source that succeeds wins.
		long crlRefreshTime = getDefaultRefreshTime();
		if (params instanceof AvCaCertStoreParams)
			crlRefreshTime = ((AvCaCertStoreParams) params).getCrlRefreshTime();

		try {
			// A property of "5" gives 5 * 60 * 1000 = 300000 ms. A missing or non-numeric value
			// makes parseInt throw, which is swallowed, keeping the earlier value.
			String updateSecs = System.getProperty("by.peltelin.crypto.provider.certstore.crlupdateinterval");
			Integer timeInMSec = Integer.parseInt(updateSecs) * 60 * 1000;
			crlRefreshTime = timeInMSec;
		} catch (Exception ignore) {
		}

		AvCaCertStoreImportParams importHandler = null;
		if (params instanceof AvCaCertStoreImportParams)
			importHandler = (AvCaCertStoreImportParams) params;

		// Checked load failures are wrapped in ProviderException, so the constructor declares only
		// InvalidAlgorithmParameterException.
		try {
			NativeLibraryLoader nll = NativeLibraryLoader.getInstance("conscrypt");
			win = nll.isWin();
			if (win) {
				loadWindows(importHandler, nll);
			} else {
				loadDirectory(importHandler, crlRefreshTime);
			}
		} catch (IOException e) {
			throw new ProviderException(e.getMessage(), e);
		} catch (CertificateException e) {
			throw new ProviderException(e.getMessage(), e);
		} catch (CRLException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}

	private void loadWindows(AvCaCertStoreImportParams importHandler, NativeLibraryLoader nll) throws IOException {
		// The JNI library must be loaded before any native load or import method is called.
		nll.loadLibrary("AvUniversalJNI");
		if (importHandler != null) {
			importHandler.setImpl(new CertStoreImport() {

				public boolean importCRL(CertStoreEntryHandle<X509CRL> crl) throws CertStoreException {
					try {
						return importMSCRL(crl.get().getEncoded());
					} catch (CRLException e) {
						throw new CertStoreException(e.getMessage(), e);
					}
				}

				// Asks this store for CRLs from the same issuer and wraps the first X509CRL the
				// hash set yields, so the pick is arbitrary when several match; returns null when
				// none match.
				public CertStoreEntryHandle<X509CRL> findOldCRL(X509CRL newItem) throws CertStoreException {
					X509CRLSelector selector = new X509CRLSelector();
					selector.addIssuer(newItem.getIssuerX500Principal());

					for (CRL old : engineGetCRLs(selector)) {
						if (!(old instanceof X509CRL))
							continue;
						return createCRLHandle((X509CRL) old);
					}

					return null;
				}

				public CertStoreEntryHandle<X509CRL> createCRLHandle(X509CRL old) {
					return new WindowsCertStoreItemHolder(old);
				}
			});
		}
	}

	/**
	 * Handle for the directory back end that also carries the file name the CRL goes to. importCRL
	 * there casts to this type, so only handles made by that back end can be imported.
	 */
	private static final class FileCertStoreEntryHandle implements CertStoreEntryHandle<X509CRL> {
		private X509CRL item;
		private String fileName;

		public FileCertStoreEntryHandle(X509CRL item, String fileName) {
			this.item = item;
			this.fileName = fileName;
		}

		public void set(X509CRL item) {
			this.item = item;
		}

		public X509CRL get() {
			return item;
		}
	}

	private static final class WindowsCertStoreItemHolder implements CertStoreEntryHandle<X509CRL> {
		private X509CRL item;

		WindowsCertStoreItemHolder(X509CRL old) {
			this.item = old;
		}

		public void set(X509CRL item) {
			this.item = item;
		}

		public X509CRL get() {
			return item;
		}
	}

	private long getDefaultRefreshTime() {
		return 20 * 60 * 1000;
	}

	private final boolean win;
	private X509CertDirEntry certsDir;
	private X509CRLDirEntry crlsDir;

	@SuppressWarnings("unused")
	private CertificateFactory cf;

	/**
	 * Resolves dir under .avpki in the user's home; for example, CA/crls becomes the home
	 * directory followed by .avpki/CA/crls.
	 */
	static File getAvPKIDir(String dir) {
		String home = System.getProperty("user.home");
		File ca = new File(home, ".avpki");
		return new File(ca, dir);
	}

	private void loadDirectory(AvCaCertStoreImportParams importHandler, long refreshTime) throws CertificateException, CRLException, IOException {

		this.certsDir = new X509CertDirEntry(getAvPKIDir("CA/certs"), false);
		this.crlsDir = new X509CRLDirEntry(getAvPKIDir("CA/crls"), true, refreshTime);

		if (importHandler != null) {
			importHandler.setImpl(new CertStoreImport() {

				public boolean importCRL(CertStoreEntryHandle<X509CRL> crl) throws CertStoreException {
					try {
						// A handle of another type fails the cast, and the resulting exception is
						// rethrown as CertStoreException.
						crlsDir.updateCRL(crl.get(), ((FileCertStoreEntryHandle) crl).fileName);
						return true;
					} catch (Exception e) {
						throw new CertStoreException(e.getMessage(), e);
					}
				}

				public CertStoreEntryHandle<X509CRL> findOldCRL(X509CRL newItem) throws CertStoreException {
					try {
						// Returns a handle over the stored CRL and the name of its existing file,
						// so a later importCRL passes that same name to updateCRL.
						X509CRLEntry entry = crlsDir.findEntry(newItem);
						if (entry != null) {
							return new FileCertStoreEntryHandle(entry.getCRL(), entry.getFile().getName());
						}

						return null;
					} catch (Exception e) {
						throw new CertStoreException(e.getMessage(), e);
					}
				}

				public CertStoreEntryHandle<X509CRL> createCRLHandle(X509CRL newCrl) throws CertStoreException {
					try {
						// Names the file after the hex SHA-1 digest of the DER-encoded issuer name
						// plus .crl, so every CRL from one issuer maps to the same file name.
						byte[] encoded = newCrl.getIssuerX500Principal().getEncoded();

						MessageDigest md = MessageDigest.getInstance("SHA1");
						String hex = ByteArrayUtil.toHexString(md.digest(encoded));

						return new FileCertStoreEntryHandle(newCrl, hex + ".crl");
					} catch (Exception e) {
						throw new CertStoreException(e.getMessage(), e);
					}
				}
			});
		}
	}

	/**
	 * Creates the X.509 CertificateFactory on first use and keeps it in cf. Any parse or factory
	 * error is swallowed, leaving the collection unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void generateCertificate(byte[] data, Collection<Certificate> certCollection) {
		try {
			if (cf == null)
				cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> c = cf.generateCertificates(new ByteArrayInputStream(data));
			certCollection.addAll(c);
		} catch (CertificateException e) {
		} catch (Throwable e) {
		}
	}

	/**
	 * Same lazy factory and error handling as generateCertificate, applied to CRLs.
	 */
	@SuppressWarnings("unchecked")
	private void generateCRL(byte[] data, Collection<CRL> crlCollection) {
		try {
			if (cf == null)
				cf = CertificateFactory.getInstance("X.509");
			Collection<? extends CRL> c = cf.generateCRLs(new ByteArrayInputStream(data));
			crlCollection.addAll(c);
		} catch (CertificateException e) {
		} catch (Throwable e) {
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {

		// On Windows the native call fills the set with every certificate, and non-matching ones
		// are removed afterwards; a null selector keeps them all. Elsewhere the selector goes to
		// the directory reader, and the result is copied into a new set.
		if (win) {
			Set<X509Certificate> result = new HashSet<X509Certificate>();
			loadMSCertificates((Set<X509Certificate>) result);
			if (selector != null) {
				for (Iterator<X509Certificate> iterator = result.iterator(); iterator.hasNext();) {
					X509Certificate next = iterator.next();
					boolean match = selector.match(next);
					if (!match) {
						iterator.remove();
					}
				}
			}
			return result;
		} else {
			Set<X509Certificate> result = new HashSet<X509Certificate>();
			try {
				result.addAll(certsDir.getCertificates(selector));
				return (Set<? extends Certificate>) result;
			} catch (CertificateException e) {
				throw new CertStoreException(e.getMessage(), e);
			} catch (IOException e) {
				throw new CertStoreException(e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {

		// Same two paths as engineGetCertificates, with read, parse and CRL errors wrapped in
		// CertStoreException.
		if (win) {
			Set<X509CRL> result = new HashSet<X509CRL>();
			loadMSCRLs(result);
			if (selector != null) {
				for (Iterator<X509CRL> iterator = result.iterator(); iterator.hasNext();) {
					X509CRL next = iterator.next();
					boolean match = selector.match(next);
					if (!match) {
						iterator.remove();
					}
				}
			}
			return result;
		} else {
			Set<X509CRL> result = new HashSet<X509CRL>();
			try {
				result.addAll(crlsDir.getCRLs(selector));
				return result;
			} catch (IOException e) {
				throw new CertStoreException(e.getMessage(), e);
			} catch (CertificateException e) {
				throw new CertStoreException(e.getMessage(), e);
			} catch (CRLException e) {
				throw new CertStoreException(e.getMessage(), e);
			}
		}
	}

	private native void loadMSCertificates(Set<X509Certificate> certs) throws CertStoreException;

	private native void loadMSCRLs(Set<X509CRL> crls) throws CertStoreException;

	private native boolean importMSCRL(byte[] crl) throws CertStoreException;

	@Override
	protected void finalize() throws Throwable {
		// Stops the CRL directory's thread; super.finalize runs in the finally block even if that
		// call throws.
		try {
			crlsDir.stopThread();
		} finally {
			super.finalize();
		}
	}
}
// end AvCACertStore.java
