/*
 * Read-only key store of the user's personal certificates, each held as a KeyEntry with an alias,
 * a chain and a provider type. engineLoad rebuilds the entry list in one of two ways. On Windows
 * it loads a native library and calls loadMSCertificates. Elsewhere it reads the personal store
 * index, finds the PKCS#11 slot whose serial number matches each entry's device serial, and asks
 * that provider's token key store for the certificate under a composed label. Lookups scan the
 * list by alias and return cloned chains; setters, deletes and key retrieval throw
 * UnsupportedOperationException, and store does nothing.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.AbstractTokenKeyStore.ProvType;
import by.peltelin.crypto.conscrypt.util.NativeLibraryLoader;
import by.peltelin.crypto.conscrypt.util.PKCS11SlotHelper;
import by.peltelin.crypto.conscrypt.util.PKCS11SlotInfo;
import by.peltelin.crypto.conscrypt.util.PersonalStoreIndex;
import by.peltelin.crypto.conscrypt.util.PersonalStoreIndex.StoreEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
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
import java.util.Iterator;
import java.util.List;

/**
 * Личное хранилище сертификатов
 * 
 */
public class AvPersonalKeyStore extends KeyStoreSpi {
		
	/**
	 * Created on the first engineLoad and reused afterwards; generateCertificate needs it to be
	 * set.
	 */
	private CertificateFactory cf;		

	public AvPersonalKeyStore() {
		super();
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
			UnrecoverableKeyException {
		// This store never hands out private keys.
		throw new UnsupportedOperationException();
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		// A null alias is rejected here, before the equals-based scan.
		if(alias == null) return null;
		return getChain(alias);
	}

	/**
	 * Replaced on every engineLoad. Lookups return the first entry whose alias matches.
	 */
	private List<KeyEntry> entries = new ArrayList<KeyEntry>();
	
	/**
	 * An alias missing from the list yields UNKNOWN, which engineIsKeyEntry treats as "no key".
	 */
	private ProvType getProvType(final String alias){
		for( KeyEntry e:  entries ){
			if( e.getAlias().equals(alias)){
				return e.getProvType();
			}
		}
		return ProvType.UNKNOWN;
	}

    private KeyEntry getEntry(String alias) {
        for(KeyEntry entry : entries) {
            if (entry.getAlias().equals(alias)) {
                return entry;
            }
        }
        return null;
    }

    
    /**
     * Returns a clone, so callers cannot swap certificates inside the stored array. A matching
     * entry with a null chain is passed over, and the scan goes on to any later entry with the
     * same alias.
     */
    private X509Certificate[] getChain(String alias) {
		for(KeyEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				X509Certificate[] chain = entry.getChain();
				if (chain != null) {
					return chain.clone();
				}
			}
		}
		return null;
    }

    @Override
	public Certificate engineGetCertificate(String alias) {
        X509Certificate[] certChain = getChain(alias);
        // Gives the first chain element, or null for an unknown alias or an empty chain.
        return certChain == null || certChain.length == 0 ? null : certChain[0];
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// No creation date is tracked.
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
		// The enumeration walks the live list, so running engineLoad while it is in use makes the
		// next call throw ConcurrentModificationException.
		final Iterator<KeyEntry> iterator = entries.iterator();
		return new Enumeration<String>(){
			@Override
			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			@Override
			public String nextElement() {
				return iterator.next().getAlias();
			}
		};
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		// An entry whose chain is null counts as absent here, even though engineSize still counts
		// it.
		return getChain(alias) != null;
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// An entry counts as a key entry whenever its provider type is known; its chain is not
		// checked.
		if( alias == null )return false;
		ProvType provType = getProvType(alias);
		if( !provType.isKnown()){
			return false;
		}
		return true;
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
		for(KeyEntry entry : entries) {
			X509Certificate[] chain = entry.getChain();
			// Only the first chain element is compared, using Certificate.equals.
			if (chain != null && cert != null && cert.equals(chain[0])) {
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

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException {
		// Clearing first lets repeated loads replace the entries instead of adding duplicates.
		entries.clear();

		if( cf == null ){
			cf = CertificateFactory.getInstance("X.509");	
		}
		
		try {
			NativeLibraryLoader nll = NativeLibraryLoader.getInstance("conscrypt");

			win = nll.isWin();
			if ( win ) {
				// On Windows the native loadMSCertificates fills the list and the index file is
				// not read.
				nll.loadLibrary("AvUniversalJNI");
				loadMSCertificates();
			} else {

				// загружает записи из индекса
				PersonalStoreIndex index = new PersonalStoreIndex();
				index.load(PersonalStoreIndex.getIndexFile());
				for (String s : index.getEntries()) {
					try {

						// запись хранилища PersonalStore
						StoreEntry entry = StoreEntry.parse(s, 0);

						// Entries whose provider name maps to no known type are skipped.
						ProvType provType = ProvType.valueOfName(entry.getProviderType());
						// проверяем провайдер
						if (!provType.isKnown()) {
							continue;
						}

						// This provider's token key store is what reads the certificate further
						// down.
						SmartCardKeyStore atk = AbstractTokenKeyStore.getInstance(provType);

						int slot;
						// список слотов
						PKCS11SlotInfo[] si = PKCS11SlotHelper.getSlotList(entry.getProviderType());

						// If the provider returns no slot list, the device cannot be located and
						// the entry is skipped.
						if (si == null) {
							continue;
						}
						slot = -1;

						// ищем слот с серийным номером устройства из записи
						for (int i = 0; i < si.length; i++) {
							// The slot serial is trimmed and compared without regard to case. The
							// loop does not stop at a match, so the last matching slot wins: with
							// slots 1 "AB12 " and 4 "ab12", an entry serial "AB12" picks slot 4.
							String slotSerial = si[i].getSerialNumber().trim();
							String entrySerial = entry.getDeviceSerial();

							if (slotSerial.equalsIgnoreCase(entrySerial)) {
								slot = si[i].getSlotID();
							}
						}
						// проверяем поиск
						if( slot == -1 ){
							continue;
						}

						String label;
						// With provider "P", label "L", serial "S" and slot 3, this gives
						// "prov=P,label=L,dev_serial=S,slot_id=3". The same string is the token
						// lookup alias and this store's alias.
						label = "prov=" + entry.getProviderType() + ",label=" + entry.getLabel()
								+ ",dev_serial=" + entry.getDeviceSerial() + ",slot_id=" + slot;
						X509Certificate cert = (X509Certificate)atk.engineGetCertificate(label);
						// A token that returns no certificate for the label contributes no entry.
						if(cert == null ){
							continue;
						}

						KeyEntry ke;
						ke = new KeyEntry(cert, label, provType);

						entries.add(ke);
					} catch (IOException e) {
                        // An IOException is printed, and the loop moves on to the next index
                        // entry.
                        e.printStackTrace();
					}
				}
			}
		} catch (KeyStoreException e) {
			// A KeyStoreException from the token store or the native loader is rethrown unchecked
			// as ProviderException.
			throw new ProviderException(e.getMessage(), e);
		}
	}

    /**
     * Set on each engineLoad to the platform check result.
     */
    private boolean win;

	/**
	 * Parses DER or PKCS#7 data into certificates and appends them to the collection. Any error,
	 * including a factory that is not yet created, is swallowed, so bad input adds nothing.
	 */
	private void generateCertificate(byte[] data, final Collection<Certificate> certCollection) {
		// Поддерживается ASN1 список PKCS7 и DER
		try {
			Collection<? extends Certificate> c;
			c = cf.generateCertificates(new ByteArrayInputStream(data));
			certCollection.addAll(c);
		} catch (CertificateException e) {
        } catch (Throwable t) {
        }
	}

	/**
	 * Adds the collected certificates as one entry, mapping the int provider type through
	 * ProvType.valueOf. Any Throwable drops the entry without notice.
	 */
	private void generateCertificateChainAndKey(String alias,
			Collection<X509Certificate> certificates, int provType) {
		try {
			X509Certificate[] array = certificates.toArray(new X509Certificate[0]);
			entries.add(new KeyEntry(array, alias,ProvType.valueOf(provType)));
		} catch (Throwable t) {
		}

	}

	private native void loadMSCertificates() throws KeyStoreException;

}
