/*
 * Owns a native certificate stack, either newly allocated or adopted from a pointer. A finalizer
 * frees it with sk_X509_free, unless the constructor is told not to free it.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

public class OpenSSLCertStack extends NativeRef {

    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

        public MyResourceFinalizer(OpenSSLCertStack referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
            free(context);
        }
    }
    public OpenSSLCertStack() {
        // If sk_X509_new returns 0, the base constructor throws before a finalizer is registered.
        super(NativeCrypto.sk_X509_new());
        new MyResourceFinalizer(this);
    }

    public OpenSSLCertStack(long ctx) {
        super(ctx);
        new MyResourceFinalizer(this);
    }

    public OpenSSLCertStack(long ctx, boolean shouldBeFreeded) {
        super(ctx);
        // False leaves freeing to whoever owns the stack.
        if (shouldBeFreeded)
            new MyResourceFinalizer(this);

    }

    private static void free(long context) {
        NativeCrypto.sk_X509_free(context);
    }


}
