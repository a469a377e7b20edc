/*
 * Wraps native OpenSSL pointers, held as a long, in Java objects that free their native memory
 * through a helper finalizer object. Each nested type adds only a constructor and a static free
 * method that calls the matching NativeCrypto release function. The constructor creates a
 * MyResourceFinalizer for the new wrapper, and its resourceFree override receives the raw context
 * and passes it to that free method. The shared base class holds the context, rejects a zero
 * pointer, and defines equality by pointer value.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

//  This class is a central repository for native shared references.
public abstract class NativeRef implements OpenSSLContext {

    static public class EVP_MD_CTX extends NativeRef {

        public EVP_MD_CTX(long ctx) {
            super(ctx);
            // The finalizer is created only after super(ctx) returns, so a zero pointer throws
            // before any cleanup is registered; the finalizer is not kept in a field.
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(EVP_MD_CTX referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }

        }

        /**
         * Destroys the context and then zeroes the field, so a second call finds 0 and does
         * nothing.
         */
        protected void freeContext() {
            if (context != 0) NativeCrypto.EVP_MD_CTX_destroy(context);

            context = 0;
        }

        /**
         * Static and given only the raw context, so cleanup does not need the wrapper instance; a
         * zero context is skipped.
         */
        private static void free(long context) {
            if (context != 0) NativeCrypto.EVP_MD_CTX_destroy(context);
        }
    }

    static public class EC_GROUP extends NativeRef {
        public EC_GROUP(long ctx) {
            super(ctx);
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(EC_GROUP referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }

        }

        private static void free(long context) {
            NativeCrypto.EC_GROUP_clear_free(context);
        }
    }

    static public class EC_POINT extends NativeRef {
        public EC_POINT(long ctx) {
            super(ctx);
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(EC_POINT referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }

        }

        private static void free(long context) {
            NativeCrypto.EC_POINT_clear_free(context);
        }

    }

    static public class EVP_AEAD_CTX extends NativeRef {
        public EVP_AEAD_CTX(long ctx) {
            super(ctx);
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(EVP_AEAD_CTX referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }
        }

        private static void free(long context) {
            NativeCrypto.EVP_AEAD_CTX_cleanup(context);
        }
    }

    static public class EVP_CIPHER_CTX extends NativeRef {
        public EVP_CIPHER_CTX(long ctx) {
            super(ctx);
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(EVP_CIPHER_CTX referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }
        }

        /**
         * Being static synchronized, this locks EVP_CIPHER_CTX.class, so no two cipher-context
         * frees run at the same time.
         */
        private static synchronized void free(long context) {
            if (context != 0) NativeCrypto.EVP_CIPHER_CTX_free(context);
        }
    }

    static public class EVP_PKEY extends NativeRef {
        /**
         * Kept in a field, unlike the other nested types, so that destroy() can call
         * clearFinalizer after freeing the key by hand.
         */
        private MyResourceFinalizer fin;

        public EVP_PKEY(long ctx) {
            super(ctx);
            fin = new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(EVP_PKEY referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }
        }

        private static void free(long context) {
            if (context != 0) NativeCrypto.EVP_PKEY_free(context);
        }

        /**
         * Frees the key at once instead of waiting for the finalizer; the zero check makes
         * repeated calls a no-op.
         */
        public void destroy() {
            if (context != 0) {
                // Runs while the context is still valid, because this wrapper is passed to native
                // code before the key is freed.
                NativeCrypto.EVP_PKEY_set_type(this, 19);
                NativeCrypto.EVP_PKEY_free(context);
                context = 0;
                // Called after the context is zeroed and freed so that the finalizer does not
                // release the same key a second time.
                fin.clearFinalizer();
            }
        }

    }

    static public class HMAC_CTX extends NativeRef {
        public HMAC_CTX(long ctx) {
            super(ctx);
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(HMAC_CTX referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }
        }
        private static void free(long context) {
            NativeCrypto.HMAC_CTX_free(context);
        }
    }

    static public class MAC_CTX extends NativeRef {
        public MAC_CTX(long ctx) {
            super(ctx);
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(MAC_CTX referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }
        }
        private static void free(long context) {
            NativeCrypto.HMAC_CTX_free(context);
        }
    }

    static public class CMAC_CTX extends NativeRef {
        public CMAC_CTX(long ctx) {
            super(ctx);
            new MyResourceFinalizer(this);
        }

        private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

            public MyResourceFinalizer(CMAC_CTX referent) {
                super(referent);
            }

            @Override
            public void resourceFree(long context) throws Throwable {
                free(context);
            }
        }
        private static void free(long context) {
            NativeCrypto.CMAC_CTX_free(context);
        }
    }

    /**
     * Raw native pointer shared by every subclass; transient, so it is not written out by Java
     * serialization.
     */
    transient long context;

    /**
     * Unlike the constructor, this accepts 0 and does not touch any finalizer that was registered
     * for the old value.
     */
    public void setCtx(long newCtx) {
        context = newCtx;
    }

    public long getContext() {
        return context;
    }

    /**
     * A zero pointer means the native allocation or lookup failed, so it is rejected with
     * NullPointerException before any subclass registers a finalizer.
     */
    public NativeRef(long ctx) {
        if (ctx == 0) {
            throw new NullPointerException("ctx == 0");
        }
        this.context = ctx;
    }

    /* This Class can only be checked for equality against other NativeRef
     * objects.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NativeRef)) {
            return false;
        }
        // Wrappers are equal when they hold the same pointer, whatever their subclass.
        return ((NativeRef) o).context == context;
    }

    @Override
    public int hashCode() {
        // Uses the low 32 bits of the pointer; equal contexts always give equal hashes, which
        // matches equals.
        int it = (int) context;
        return it;
    }

    /**
     * Returns the same field as getContext().
     */
    public long getNativeRef() {
        return context;
    }

    /**
     * Replaces the context value with an equivalent value that has been
     * run through native code for touching.
     */
    public void dummyTouch() {
        // The field is replaced by the value returned from DUMMY_touch.
        context = (long) NativeCrypto.DUMMY_touch(context);
    }



}
