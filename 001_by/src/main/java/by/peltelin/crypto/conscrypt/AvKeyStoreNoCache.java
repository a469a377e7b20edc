/*
 * Read-only key store that asks a native PKCS#11 engine for a certificate or private key on every
 * lookup, adding a nocache option to the alias before it is passed down. engineLoad fills the
 * alias set from the personal store index file. Each lookup that finds a certificate or key adds
 * its suffixed alias to the certificate or key list and to the shared alias set. Size, alias
 * listing and containment answer from that set alone, without asking the engine. Writes, deletes
 * and store throw UnsupportedOperationException.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.PersonalStoreIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Работа с ключом без кеширования
 * 
 */
public class AvKeyStoreNoCache extends KeyStoreSpi {

	/**
	 * Suffixed aliases for which the engine returned a certificate reference, kept without
	 * duplicates.
	 */
	private List<String> certEntries = new ArrayList<String>();
	/**
	 * Suffixed aliases for which a private key was loaded, kept without duplicates.
	 */
	private List<String> keyEntries = new ArrayList<String>();
	/**
	 * Every alias the store reports: raw index entries from engineLoad plus suffixed aliases from
	 * lookups. Being a set, repeating a lookup does not grow engineSize.
	 */
	private Set<String> allEntries = new HashSet<String>();

	public AvKeyStoreNoCache() {
		super();
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(allEntries);
	}

	public int engineSize() {
		return allEntries.size();
	}

	public boolean engineContainsAlias(String alias) {
		return allEntries.contains(alias);
	}

	public Certificate engineGetCertificate(String alias) {
		
		// The engine takes comma-separated parameters, so "x" becomes "x,nocache=true". The
		// suffixed form is also what gets recorded in the alias lists below.
		alias = addNoCacheSuffix(alias);
	
		long engineRef = AvProvider.getPKCS11Engine().getContext();
		// A zero reference means no certificate for this alias; null is returned before any alias
		// list is touched.
		long certRef = NativeCrypto.ENGINE_stb_load_cert_ctrl(engineRef, alias);
		if (certRef == 0) {
			return null;
		}

		Certificate certificate = null;

		try {
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			byte[] certBytes = NativeCrypto.i2d_X509(certRef);
			// The native certificate is freed as soon as it is DER-encoded; everything after this
			// point works only on the copied bytes.
			NativeCrypto.X509_free(certRef);
			if (certBytes == null || certBytes.length == 0) {
				return null;
			}
			InputStream in = new ByteArrayInputStream(certBytes);
			certificate = certFactory.generateCertificate(in);

		} catch (CertificateException e) {
			// A parse failure is only printed. The certificate stays null, but the alias is still
			// recorded below.
			e.printStackTrace();
		}

		// The contains checks keep repeated lookups of one alias from adding duplicates.
		if (!certEntries.contains(alias))
			certEntries.add(alias);
		if (!allEntries.contains(alias))
			allEntries.add(alias);

		return certificate;
	}

	private String addNoCacheSuffix(String alias) {
		// параметры разделяются запятой
		if( alias == null )return alias;
		return alias + ",nocache=true";
	}

	public String engineGetCertificateAlias(Certificate cert) {
		throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		// The chain has exactly one element; null is returned when the certificate could not be
		// loaded, never an empty array.
		Certificate certificate = engineGetCertificate(alias);
		if (certificate == null) {
			return null;
		}

		X509Certificate[] certChain = new X509Certificate[1];
		certChain[0] = (X509Certificate) certificate;

		return certChain;
	}

	public Date engineGetCreationDate(String alias) {
		throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);
	}

	/**
	 * The password is forwarded to the native key loader. Alias bookkeeping runs inside a block
	 * synchronized on this store, so concurrent key lookups update the lists one at a time.
	 */
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		
		alias = addNoCacheSuffix(alias);
		
		synchronized (this) {
			// When no key is obtained, loadPrivateKey throws UnrecoverableKeyException, so the
			// alias lists change only after a key was loaded.
			OpenSSLKey openSSLKey = loadPrivateKey(alias, password);
			if (openSSLKey != null) {
				if (!keyEntries.contains(alias))
					keyEntries.add(alias);
				if (!allEntries.contains(alias))
					allEntries.add(alias);

				return openSSLKey.getPrivateKey();
			}

		}
		return null;
	}

	/**
	 * Both type checks return true for any alias in the set, so every alias counts as a
	 * certificate entry and as a key entry at once.
	 */
	public boolean engineIsCertificateEntry(String alias) {
		return engineContainsAlias(alias);
	}

	public boolean engineIsKeyEntry(String alias) {
		return engineContainsAlias(alias);
	}

	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {

		// The engine context is requested and discarded before the index is read.
		AvProvider.getPKCS11Engine().getContext();

		PersonalStoreIndex index = new PersonalStoreIndex();
		// Index entries are added as stored, without the nocache suffix, while lookups add
		// suffixed aliases to the same set.
		index.load(PersonalStoreIndex.getIndexFile());
		for (String e : index.getEntries()) {
			allEntries.add(e);
		}

	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new UnsupportedOperationException(READ_ONLY_MSG);
	}

	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		throw new UnsupportedOperationException(READ_ONLY_MSG);
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
		throw new UnsupportedOperationException(READ_ONLY_MSG);
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		throw new UnsupportedOperationException(READ_ONLY_MSG);
	}

	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// Storing is unsupported and, unlike the other write methods, gives no message.
		throw new UnsupportedOperationException();
	}

	/**
	 * An InvalidKeyException from the native loader is printed and leaves keyRef at 0. That case
	 * and a plain zero return both end in the UnrecoverableKeyException below.
	 */
	private OpenSSLKey loadPrivateKey(String alias, char[] password)
			throws UnrecoverableKeyException {
		OpenSSLEngine engineRef = AvProvider.getPKCS11Engine();
		long keyRef = 0;
		try {
			keyRef = NativeCrypto.ENGINE_stb_load_private_key(
					engineRef.getContext(), alias, password);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		if (keyRef == 0) {
			throw new UnrecoverableKeyException(UNABLE_TO_READ_PRIVATE_KEY_MSG);
		}

		// The wrapper holds the native key reference together with the engine and the suffixed
		// alias it came from.
		return new OpenSSLKey(keyRef, engineRef, alias);
	}

	private static final String READ_ONLY_MSG = "Read only token";
	private static final String OPERATION_NOT_SUPPORTED = "Operation not supported";
	private static final String UNABLE_TO_READ_PRIVATE_KEY_MSG = "Unable to read private key from smart card";
}
