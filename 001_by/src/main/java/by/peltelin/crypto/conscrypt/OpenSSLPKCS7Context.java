/*
 * Wraps a native PKCS7 pointer and decides at construction whether this object owns it: owned
 * pointers get a finalizer whose hook releases them through PKCS7_free, borrowed ones get none.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

/**
 * A native PKCS7 structure.
 */
public class OpenSSLPKCS7Context extends NativeRef {

    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

        public MyResourceFinalizer(OpenSSLPKCS7Context referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
            NativeCrypto.PKCS7_free(context);
        }
    }

    /**
     * A new, empty PKCS7.
     */
    public OpenSSLPKCS7Context() {
        this(NativeCrypto.PKCS7_new());
    }

    public OpenSSLPKCS7Context(long ctx) {
        this(ctx, true);
    }

    /**
     * With shouldBeFreeded false the structure belongs to an enclosing PKCS7.
     */
    public OpenSSLPKCS7Context(long ctx, boolean shouldBeFreeded) {
        super(ctx);
        if (shouldBeFreeded) {
            // The finalizer is built only for its side effect of being attached to this object; no
            // reference to it is kept here.
            new MyResourceFinalizer(this);
        }
    }
}
