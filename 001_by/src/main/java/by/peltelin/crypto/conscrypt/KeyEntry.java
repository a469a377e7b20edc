/*
 * Holds one key store entry: a certificate chain, an alias, a provider type and an optional device
 * serial. When the alias is null it falls back to the chain array's identity hash; if the chain is
 * null too, IllegalArgumentException is thrown. The single-certificate constructors wrap the
 * certificate in a one-element array. The chain array is stored and returned as given, so anyone
 * holding it sees changes made through setChain or the array itself.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.AbstractTokenKeyStore.ProvType;

import java.security.cert.X509Certificate;

class KeyEntry {
    private X509Certificate[] chain;
    private String alias;
    private ProvType provType;
    private String deviceSerial;

    public KeyEntry(X509Certificate[] chain, String alias, ProvType provType) {
        this.chain = chain;
        if (alias == null) {
            if (chain == null) {
                throw  new IllegalArgumentException("chain and alias should not be both null");
            }
            this.alias = String.valueOf(chain.hashCode());
        } else {
            this.alias = alias;
        }
        this.provType = provType;
    }

    public KeyEntry(X509Certificate cert, String alias, ProvType provType) {
        // A null certificate becomes a null chain, so it then needs a non-null alias.
        this((cert == null) ? null : new X509Certificate[] {cert}, alias, provType);
    }

    public KeyEntry(X509Certificate cert, String alias, ProvType provType, String deviceSerial) {
        this((cert == null) ? null : new X509Certificate[] {cert}, alias, provType);
        // Only this constructor sets the serial; the others leave it null.
        this.deviceSerial = deviceSerial;
    }

    public final X509Certificate[] getChain() {
        return chain;
    }

    public final void setChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    public final String getAlias() {
        return alias;
    }

    public final ProvType getProvType() {
        return provType;
    }

    public final String getDeviceSerial() {
        return deviceSerial;
    }
}
