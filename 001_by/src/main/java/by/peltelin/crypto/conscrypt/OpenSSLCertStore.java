/*
 * Owns a native certificate store, either newly created or adopted from a pointer. A finalizer
 * releases it with X509_STORE_free, unless the (long, boolean) constructor is told not to free it.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

public class OpenSSLCertStore extends NativeRef {

    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

        public MyResourceFinalizer(OpenSSLCertStore referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
            free(context);
        }

    }
    public OpenSSLCertStore() {
        // A zero result from X509_STORE_new makes the base constructor throw before any finalizer
        // exists.
        super(NativeCrypto.X509_STORE_new());
        new MyResourceFinalizer(this);
    }

    public OpenSSLCertStore(long ctx) {
        super(ctx);
        new MyResourceFinalizer(this);
    }

    public OpenSSLCertStore(long ctx, boolean shouldBeFreeded) {
        super(ctx);
        // With false, the pointer is only borrowed, and another owner must free it.
        if (shouldBeFreeded)
            new MyResourceFinalizer(this);
    }

    private static void free(long context) {
        NativeCrypto.X509_STORE_free(context);
    }

}
