package by.peltelin.crypto.conscrypt;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;

/**
 * A native EVP_PKEY, possibly held by an engine (a smart card) under an alias.
 */
public class OpenSSLKey {

    private final NativeRef.EVP_PKEY ctx;
    // A key loaded from an engine refers to it natively, so the engine object is held with it,
    // together with the alias the engine knows the key by.
    private final OpenSSLEngine engine;
    private final String alias;

    /**
     * For a key not held by an engine, engine and alias are null.
     */
    public OpenSSLKey(long ctx) {
        this(ctx, null, null);
    }

    public OpenSSLKey(long ctx, OpenSSLEngine engine, String alias) {
        this.ctx = new NativeRef.EVP_PKEY(ctx);
        this.engine = engine;
        this.alias = alias;
    }

    /**
     * Keys of other providers are imported through their PKCS#8 encoding.
     */
    public static OpenSSLKey fromPrivateKey(PrivateKey key) throws InvalidKeyException {
        // Keys of this provider give back their own OpenSSLKey, so the caller shares that native
        // key.
        if (key instanceof OpenSSLKeyHolder) {
            return ((OpenSSLKeyHolder) key).getOpenSSLKey();
        }
        byte[] encoded = key.getEncoded();
        // A key with no PKCS#8 encoding, such as one held on a token, cannot be moved into the
        // native library.
        if (!"PKCS#8".equals(key.getFormat()) || encoded == null) {
            throw new InvalidKeyException("Private key cannot be imported: no PKCS#8 encoding");
        }
        long pkey = NativeCrypto.d2i_PKCS8_PRIV_KEY_INFO(encoded);
        // Zero is the native parser's failure result.
        if (pkey == 0) {
            throw new InvalidKeyException("Unable to parse PKCS#8 private key");
        }
        return new OpenSSLKey(pkey);
    }

    public NativeRef.EVP_PKEY getNativeRef() {
        return ctx;
    }

    /**
     * Keys of this provider are bign keys (STB 34.101.45).
     */
    public Key getPrivateKey() {
        // Each call wraps the same native key in a new key object.
        return new OpenSSLBignPrivateKey(this);
    }
}
