/*
 * Owns a native certificate store context for certificate checks, either newly created or adopted
 * from a pointer. A finalizer releases it with X509_STORE_CTX_free, unless the constructor is told
 * not to free it.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

public class OpenSSLCertStoreContext extends NativeRef {

    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer  {

        public MyResourceFinalizer(OpenSSLCertStoreContext referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
            free(context);
        }

    }
    public OpenSSLCertStoreContext() {
        // A zero result from X509_STORE_CTX_new makes the base constructor throw before any
        // finalizer exists.
        super(NativeCrypto.X509_STORE_CTX_new());
        new MyResourceFinalizer(this);
    }

    public OpenSSLCertStoreContext(long ctx) {
        super(ctx);
        new MyResourceFinalizer(this);
    }

    public OpenSSLCertStoreContext(long ctx, boolean shouldBeFreeded) {
        super(ctx);
        // With false, the pointer is only borrowed, and another owner must free it.
        if (shouldBeFreeded)
            new MyResourceFinalizer(this);
    }

    private static void free(long context) {
        NativeCrypto.X509_STORE_CTX_free(context);
    }

}
