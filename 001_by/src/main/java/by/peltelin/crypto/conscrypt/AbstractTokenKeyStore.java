/*
 * Base for token key stores. The ProvType enum ties a numeric id and a provider name to an
 * implementation class, and getInstance keeps one cached instance per type. Each store runs load
 * in its constructor and records whether device support is present, so later key lookups can call
 * checkSupport to fail with the recorded cause. Subclasses supply alias listing and certificate
 * and key access, with loadEntryFromFile as a shared way to build an entry from an indexed
 * certificate file.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.PersonalStoreIndex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractTokenKeyStore {

	/**
	 * Some types share an id: BIGN and BIGN1 use 1, and HSM and HSM1 use 2, so they differ only by
	 * name. UNKNOWN and AVKEY have no implementation class, so getInstance rejects them.
	 */
	enum ProvType {
		UNKNOWN(-1, "Unknown", null), BASE(0, "AvToken", SmartCardKeyStore.class), BIGN(1, "AvBign", SmartCardKeyStore.class), BIGN1(1, "bign_hw", SmartCardKeyStore.class), HSM(2, "AvHSM",
				SmartCardKeyStore.class), HSM1(2, "hsm", SmartCardKeyStore.class), AVKEY(3, "PeltelinKey", null);

		private final int id;
		private final String name;
		private final Class<SmartCardKeyStore> implClass;

		private ProvType(int id, String name, Class<SmartCardKeyStore> implClass) {
			this.id = id;
			this.name = name;
			this.implClass = implClass;
		}

		public final int getId() {
			return id;
		}

		public final String getName() {
			return name;
		}

		public final Class<SmartCardKeyStore> getImplClass() {
			return implClass;
		}

		public final boolean isKnown() {
			return this != UNKNOWN;
		}

		/**
		 * Returns the first match in declaration order, so id 1 gives BIGN and id 2 gives HSM,
		 * never BIGN1 or HSM1; an unmatched id gives UNKNOWN.
		 */
		public static ProvType valueOf(int id) {
			for (ProvType pt : ProvType.values())
				if (pt.id == id)
					return pt;
			return UNKNOWN;
		}

		/**
		 * Exact, case-sensitive match on the name, so "bign_hw" gives BIGN1; a null or unmatched
		 * name gives UNKNOWN.
		 */
		public static ProvType valueOfName(String name) {
			for (ProvType pt : ProvType.values())
				if (pt.name.equals(name))
					return pt;

			return UNKNOWN;
		}
	}

	private ProvType provType;
	private boolean supported;
	private Throwable cause;

	/**
	 * Shared by all stores and only touched inside the synchronized getInstance, which holds the
	 * class lock.
	 */
	private static final Map<ProvType, SmartCardKeyStore> impls = new HashMap<ProvType, SmartCardKeyStore>();

	public AbstractTokenKeyStore() throws IOException {
		// Picks the first type whose implementation class is SmartCardKeyStore, which is BASE by
		// declaration order, whatever subclass is being built.
		for (ProvType pt : ProvType.values()) {
			if (pt.getImplClass() == SmartCardKeyStore.class) {
				this.provType = pt;
				break;
			}
		}

		// load runs from this constructor, before subclass field initializers. A
		// NoClassDefFoundError from missing device classes marks the store unsupported instead of
		// failing, while an IOException still escapes.
		try {
			load();
			this.supported = true;
		} catch (NoClassDefFoundError e) {
			markNotSupported(e);
		}
	}

	private void markNotSupported(Throwable cause) {
		this.supported = false;
		this.cause = cause;
	}

	public abstract void load() throws IOException, NoClassDefFoundError;

	public abstract Enumeration<String> enumerateAliases(String aliasMask) throws IOException;

	public abstract KeyEntry createEntryFromIndex(PersonalStoreIndex.StoreEntry entry, CertificateFactory cf) throws IOException, CertificateException;

	public abstract X509Certificate getCertificate(KeyEntry entry, CertificateFactory cf) throws CertificateException, IOException;

	public abstract PrivateKey getKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException;

	public abstract PublicKey getPublicKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException;

	public static synchronized SmartCardKeyStore getInstance(ProvType pt) throws IOException {
		// Each ProvType gets its own instance even when several share the class. The class needs
		// an accessible no-argument constructor, and any creation failure becomes a
		// ProviderException.
		if (!impls.containsKey(pt)) {
			Class<SmartCardKeyStore> implClass = pt.getImplClass();
			if (!pt.isKnown() || implClass == null)
				throw new ProviderException("unsupported keystore impl for internal prov type: " + pt);

			try {
				SmartCardKeyStore impl = implClass.newInstance();
				impls.put(pt, impl);
			} catch (Exception e) {
				throw new ProviderException("could not create token key store instance", e);
			}
		}

		return impls.get(pt);
	}

	public abstract Collection<String> listDeviceSerials();

	public abstract void setCertificate(KeyEntry entry, X509Certificate newCertificate) throws IOException, CertificateEncodingException;

	public static String[] getSupportedImplNames() throws IOException {
		List<String> result = new ArrayList<String>();

		// Yields the names of the five types that have an implementation class, in declaration
		// order.
		for (ProvType pt : ProvType.values()) {
			if (pt.isKnown() && pt.getImplClass() != null) {
				result.add(pt.getName());
			}
		}

		return result.toArray(new String[result.size()]);
	}

	public boolean isSupported() {
		return supported;
	}

	protected KeyEntry loadEntryFromFile(PersonalStoreIndex.StoreEntry entry, CertificateFactory cf) throws FileNotFoundException, CertificateException, IOException {
		FileInputStream fis = new FileInputStream(entry.getCertFile());
		// The stream is closed even when parsing fails; an unknown provider type name in the index
		// yields UNKNOWN in the entry.
		try {
			X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
			return new KeyEntry(cert, entry.getLabel(), ProvType.valueOfName(entry.getProviderType()), entry.getDeviceSerial());
		} finally {
			fis.close();
		}
	}

	public ProvType getProvType() {
		return provType;
	}

	/**
	 * Throws with the error recorded by the constructor as its cause, so callers see why the
	 * device classes failed to load.
	 */
	public void checkSupport() throws UnrecoverableKeyException {
		if (!supported) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(
					"Device type associated with selected certificate is not installed or not configured properly");
			uke.initCause(cause);

			throw uke;
		}
	}
}
// end AbstractTokenKeyStore.java
