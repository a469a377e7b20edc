package by.peltelin.crypto.conscrypt;

/**
 * A key whose material is a native key.
 */
public interface OpenSSLKeyHolder {

    /**
     * Lets fromPrivateKey use the native key directly instead of importing an encoding.
     */
    OpenSSLKey getOpenSSLKey();
}
