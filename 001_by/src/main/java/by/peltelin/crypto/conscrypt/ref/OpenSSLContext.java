package by.peltelin.crypto.conscrypt.ref;

/**
 * An object that owns or borrows a native context; 0 means none.
 */
public interface OpenSSLContext {

    /**
     * Returns 0 when there is no native context.
     */
    long getContext();
}
