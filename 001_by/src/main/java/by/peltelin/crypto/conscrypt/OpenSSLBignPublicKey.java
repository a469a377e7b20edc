/*
 * Exposes a native bign key through the Java PublicKey interface, producing its X.509
 * SubjectPublicKeyInfo bytes on demand from the native key rather than storing them.
 */
package by.peltelin.crypto.conscrypt;

import java.security.PublicKey;

/**
 * A bign public key (STB 34.101.45) held natively.
 */
public class OpenSSLBignPublicKey implements PublicKey, OpenSSLKeyHolder {

    private static final long serialVersionUID = -1447226823563862372L;

    /**
     * Transient, so a deserialized instance would carry a null key; only the constructor sets it.
     */
    private final transient OpenSSLKey key;

    public OpenSSLBignPublicKey(OpenSSLKey key) {
        this.key = key;
    }

    @Override
    public OpenSSLKey getOpenSSLKey() {
        return key;
    }

    @Override
    public String getAlgorithm() {
        return "Bign";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    /**
     * SubjectPublicKeyInfo DER.
     */
    @Override
    public byte[] getEncoded() {
        // The encoding is produced afresh by the native library from the EVP_PKEY pointer on every
        // call.
        byte[] encoded = NativeCrypto.i2d_PUBKEY(key.getNativeRef().getNativeRef());
        // Touches the reference after the native call, so it is still in use while i2d_PUBKEY
        // runs.
        key.getNativeRef().dummyTouch();
        return encoded;
    }
}
