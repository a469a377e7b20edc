/*
 * Read-only key store of trusted certificates; every entry is a certificate chain under an alias,
 * and none has a private key. engineLoad clears the list and then fills it in one of two ways. On
 * Windows it loads a native library and calls loadMSCertificates. Elsewhere it reads the
 * certificate files under ~/.avpki/Root/certs and adds each as a one-element chain named after its
 * file. Lookups scan the list by alias and return cloned chains; modifiers throw
 * UnsupportedOperationException, and store does nothing.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.ByteArrayUtil;
import by.peltelin.crypto.conscrypt.util.NativeLibraryLoader;
import by.peltelin.crypto.conscrypt.x509.X509CertDirEntry;
import by.peltelin.crypto.conscrypt.x509.X509CertEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Загрузка доверенных сертификатов
 * 
 * 
 */
public class AvRootKeyStore extends KeyStoreSpi {
	
	/**
	 * Created on first use by generateCertificate, not by engineLoad.
	 */
	private CertificateFactory cf;		
	
	public AvRootKeyStore() {
		super();
		
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
			UnrecoverableKeyException {
		// Returns null for every alias, known or not.
		return null; // trusted certs must not have private keys
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		if(alias == null) return null;
		return getChain(alias);
	}

	private List<CertificateChainEntry> entries = new ArrayList<CertificateChainEntry>();
	
	/**
	 * Returns a copy of the first matching entry's array.
	 */
	private X509Certificate[] getChain(String alias) {
		for(CertificateChainEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				return entry.chain.clone();
			}
		}
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		X509Certificate[] certChain = getChain(alias);
        // Gives null for an unknown alias or an empty chain.
        return certChain == null || certChain.length == 0 ? null : (X509Certificate) certChain[0];
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<String> engineAliases() {
		// The enumeration walks the live list, so reloading while it is in use makes the next call
		// throw ConcurrentModificationException.
		final Iterator<CertificateChainEntry> it = entries.iterator();
		return new Enumeration<String>(){
			@Override
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			@Override
			public String nextElement() {
				return it.next().getAlias();
			}
		};
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return getChain(alias) != null;
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// No entry in this store is a key entry.
		return false;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return getChain(alias) != null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		if( cert == null ) return null;
		return getCertificateAlias(cert);
	}

	private String getCertificateAlias(Certificate cert) {
		for(CertificateChainEntry entry : entries) {
			// Only the first element of each chain is compared, and the first matching entry's
			// alias is returned.
			if (cert.equals(entry.chain[0])) {
				return entry.getAlias();
			}
		}
		return null;
	}
	/**
	 * Storing is a silent no-op.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException {		
	}

	/**
	 * Resolves a folder under ".avpki" in the user's home directory. For example, home "/home/u"
	 * with dir "Root/certs" gives /home/u/.avpki/Root/certs. Whether the folder exists is not
	 * checked.
	 */
	static File getAvPKIDir(final String dir){
		String home = System.getProperty("user.home");
		File ca = new File(home, ".avpki");
		return new File(ca, dir);
	}
	
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException {
		try {
			// Clearing first makes each load replace the previous contents.
			entries.clear();
			NativeLibraryLoader nll = NativeLibraryLoader.getInstance("conscrypt");

			boolean win = nll.isWin();
			if (win) {
				nll.loadLibrary("AvUniversalJNI");
				// On Windows the native loadMSCertificates fills the list and the certificate
				// folder is not read.
				loadMSCertificates();
			} else {

				// загружает записи из хранилища RootStore
				X509CertDirEntry certsDir = new X509CertDirEntry(getAvPKIDir("Root/certs"), false);
				
				// The HashSet drops entries that X509CertEntry considers equal, and the list
				// follows the set's iteration order, not the folder order.
				Set<X509CertEntry> certs = new HashSet<X509CertEntry>(certsDir.getEntries());
				
				for(X509CertEntry certificate: certs) {
					// The alias is the certificate file's bare name.
					entries.add(new CertificateChainEntry(new X509Certificate[]{certificate.getCertificate()}, certificate.getFile().getName()));
				}		
					
			}

		} catch (KeyStoreException e) {
			// A KeyStoreException from the native loader is rethrown unchecked as
			// ProviderException.
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Creates the factory on first use. Every failure, including the factory lookup, is swallowed,
	 * so bad data adds nothing to the collection.
	 */
	private void generateCertificate(byte[] data, final Collection<Certificate> certCollection) {
		// Поддерживается ASN1 список PKCS7 и DER
		try {
			if( cf == null ){
				cf = CertificateFactory.getInstance("X.509");	
			}
			
			Collection<? extends Certificate> c;
			c = cf.generateCertificates(new ByteArrayInputStream(data));
			certCollection.addAll(c);
		} catch (CertificateException e) {
		} catch (Throwable t) {
		}
	}

	/**
	 * For alias "CA" this produces "CA certhash:" followed by the hex SHA-1 of the first
	 * certificate's encoding. If hashing fails, the alias stays "CA". A null or empty collection
	 * adds no entry, and any other failure drops the entry silently.
	 */
	private void generateCertificateChain(String alias, Collection<X509Certificate> certificates) {
		try {
			if( certificates == null || certificates.isEmpty() )return;
			StringBuilder sb = new StringBuilder(alias);
			X509Certificate cert = certificates.iterator().next();
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte [] digest = md.digest(cert.getEncoded());
				sb.append(" certhash:").append(ByteArrayUtil.toHexString(digest));
			} catch (Throwable t) {
			}
			String s = sb.toString();
			
			X509Certificate[] array = certificates.toArray(new X509Certificate[0]);
			entries.add(new CertificateChainEntry(array, s));
		} catch (Throwable t) {
		}
	}
	
	private native void loadMSCertificates() throws KeyStoreException;

	/**
	 * Pairs a chain array with its alias. The array is stored as given, not copied.
	 */
	private static class CertificateChainEntry {
		private X509Certificate[] chain;
	   private String alias;
		public CertificateChainEntry(X509Certificate[] chain, String alias) {
			this.chain = chain;
			if( alias == null ){				
				// Without an alias, the decimal identity hash of the array is used, so equal
				// certificates held in different arrays get different aliases.
				this.alias = String.valueOf(chain.hashCode());
			} else {
				this.alias = alias;
			}
		}
		public final X509Certificate[] getChain() {
			return chain;
		}
		public final String getAlias() {
			return alias;
		}	    
	}

}
