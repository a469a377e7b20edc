package by.peltelin.crypto.conscrypt;

import java.security.PrivateKey;

/**
 * A bign private key (STB 34.101.45) held natively, usually on a token, so it has no encoding.
 */
public class OpenSSLBignPrivateKey implements PrivateKey, OpenSSLKeyHolder {

    private static final long serialVersionUID = 3713434539713357016L;

    /**
     * Transient because a native key cannot be serialized, so a deserialized instance has a null
     * key.
     */
    private final transient OpenSSLKey key;

    public OpenSSLBignPrivateKey(OpenSSLKey key) {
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

    /**
     * There is no format and no encoding, so callers must reach the key through getOpenSSLKey.
     */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
