package by.peltelin.crypto.conscrypt;

/**
 * A native engine handle. Engines are loaded once and live as long as the process, so no
 * finalizer is registered.
 */
public class OpenSSLEngine extends NativeRef {

    /**
     * ctx is kept as given; nothing in this class ever frees it.
     */
    OpenSSLEngine(long ctx) {
        super(ctx);
    }
}
