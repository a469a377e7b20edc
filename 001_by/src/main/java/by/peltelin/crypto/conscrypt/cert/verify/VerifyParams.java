/*
 * Wraps one native OpenSSL X509_VERIFY_PARAM handle that holds verification settings: flags,
 * depth, check time, purpose, trust, policies and the expected name, host or IP. The constructor
 * allocates the handle and ties its release to a finalizer object, and getContext exposes the raw
 * handle to other native calls. Each accessor passes ctx to its native counterpart and then calls
 * dummyTouch.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

import java.util.Date;

public class VerifyParams implements OpenSSLContext {
    /**
     * Native handle, where 0 means there is nothing to free; it is package-private, so classes in
     * this package can read it directly.
     */
    long ctx;

    public VerifyParams(){
        this.ctx = NativeCrypto.X509_VERIFY_PARAM_new();
        // Runs after ctx is assigned, so the finalizer is built from an instance that already
        // holds its handle.
        new MyResourceFinalizer(VerifyParams.this);
    }

    private static void free(long context) throws Throwable {
        if (context != 0L) {
            NativeCrypto.X509_VERIFY_PARAM_free(context);
        }
    }

    /**
     * A static nested class keeps no hidden reference to an enclosing VerifyParams, and
     * resourceFree gets only the numeric handle.
     */
    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {
        public MyResourceFinalizer(VerifyParams referent){
            super(referent);
        }

        @Override
        public void resourceFree(long nativeHandle) throws Throwable {
            VerifyParams.free(nativeHandle);
        }
    }

    /**
     * Each constant is a distinct single bit, so flags combine with |; for example CRL_CHECK |
     * CRL_CHECK_ALL gives 0xC, which is passed as a long to setFlags or clearFlags.
     */
    public static class VerifyFlags{
        public static final int CB_ISSUER_CHECK = 0x1;
        public static final int USE_CHECK_TIME = 0x2;
        public static final int CRL_CHECK = 0x4;
        public static final int CRL_CHECK_ALL = 0x8;
        public static final int IGNORE_CRITICAL = 0x10;
        public static final int X509_STRICT = 0x20;
        public static final int ALLOW_PROXY_CERTS = 0x40;
        public static final int POLICY_CHECK = 0x80;
        public static final int EXPLICIT_POLICY = 0x100;
        public static final int INHIBIT_ANY = 0x200;
        public static final int INHIBIT_MAP = 0x400;
        public static final int NOTIFY_POLICY = 0x800;
        public static final int EXTENDED_CRL_SUPPORT = 0x1000;
        public static final int USE_DELTAS = 0x2000;
        public static final int CHECK_SS_SIGNATURE = 0x4000;
    }

    @Override
    public long getContext() {
        return ctx;
    }

    public void setName(String name){
        NativeCrypto.X509_VERIFY_PARAM_set1_name(ctx, name);
        dummyTouch();
    }

    public void setFlags(long flags){
        NativeCrypto.X509_VERIFY_PARAM_set_flags(ctx, flags);
        dummyTouch();
    }

    public void clearFlags(long flags){
        NativeCrypto.X509_VERIFY_PARAM_clear_flags(ctx, flags);
        dummyTouch();
    }

    public long getFlags(){
        // Held in a local so that dummyTouch runs after the native read and before the value is
        // returned.
        final long flags = NativeCrypto.X509_VERIFY_PARAM_get_flags(ctx);
        dummyTouch();
        return flags;
    }

    public void setPurpose(int purpose){
        NativeCrypto.X509_VERIFY_PARAM_set_purpose(ctx, purpose);
        dummyTouch();
    }

    public void setTrust(int trust){
        NativeCrypto.X509_VERIFY_PARAM_set_trust(ctx, trust);
        dummyTouch();
    }

    public void setDepth(int depth){
        NativeCrypto.X509_VERIFY_PARAM_set_depth(ctx, depth);
        dummyTouch();
    }

    public int getDepth(){
        final int depth = NativeCrypto.X509_VERIFY_PARAM_get_depth(ctx);
        dummyTouch();
        return depth;
    }

    public void setDate(Date date){
        NativeCrypto.X509_VERIFY_PARAM_set_time(ctx, date);
        dummyTouch();
    }

    public void addPolicy(String oid){
        NativeCrypto.X509_VERIFY_PARAM_add0_policy_str(ctx, oid);
        dummyTouch();
    }

    public void setHostname(String name){
        NativeCrypto.X509_VERIFY_PARAM_set1_host(ctx, name);
        dummyTouch();
    }

    public void setIP(String ip){
        NativeCrypto.X509_VERIFY_PARAM_set1_ip(ctx, ip);
        dummyTouch();
    }

    // keeps the native context reachable until it is finalized or renewed
    public void dummyTouch(){
        // Each accessor above calls this only after its own native call has used ctx, and the
        // returned value replaces ctx.
        this.ctx = NativeCrypto.DUMMY_touch(ctx);
    }
}
