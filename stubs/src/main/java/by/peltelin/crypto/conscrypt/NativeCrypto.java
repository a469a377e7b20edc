// Stand-in for the native crypto library (an OpenSSL build with the Belarusian STB algorithms)
// that the classes of by.peltelin.crypto.conscrypt reach through JNI; that library is not
// available here.
//
// Design: a native pointer becomes a handle, a key of a table from long to Java object.
//   X509 -> X509Certificate, X509_CRL -> X509CRL (both parsed by the platform X.509 factory),
//   STACK_OF(...) -> List<Long> of handles, X509_STORE / X509_STORE_CTX / X509_VERIFY_PARAM ->
//   the small classes below, BIO -> the Java stream it wraps.
// X509_verify_cert builds the chain as OpenSSL does (issuer by name, trusted store first), then
// checks purpose, host or IP, CRLs, and last signatures, validity, CA constraints and policies
// with the platform PKIX CertPathValidator, and reports OpenSSL's X509_V_ERR_* codes. Everything
// else the library offers (PKCS#11 engines and key pairs, private keys, PKCS#7, attribute
// certificates, ASN.1 objects) is not available: those functions throw
// UnsupportedOperationException, or return what the library returns when it lacks the object (0
// for an unknown engine or OID, null for no PKCS#11 slots). Freeing a handle just drops it from
// the table.

package by.peltelin.crypto.conscrypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class NativeCrypto {

    private NativeCrypto() {
    }

    // ---- handle table -------------------------------------------------------------------------

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);

    private static long newHandle(Object value) {
        long handle = NEXT_HANDLE.getAndAdd(8);
        HANDLES.put(handle, value);
        return handle;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object value = HANDLES.get(handle);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Invalid " + type.getSimpleName() + " handle " + handle);
        }
        return type.cast(value);
    }

    private static void free(long handle) {
        HANDLES.remove(handle);
    }

    private static UnsupportedOperationException unavailable(String what) {
        return new UnsupportedOperationException(what + " is not available in the native crypto stand-in");
    }

    /** Returns its argument; the call keeps the caller's Java object reachable up to here. */
    public static long DUMMY_touch(long context) {
        return context;
    }

    // ---- X.509 certificates and CRLs ----------------------------------------------------------

    private static final String JAVA_PROVIDER_NAME = "AvAndroidProvider";

    /**
     * The first provider of a service ("CertificateFactory.X.509") other than the project's own,
     * which may come first and would call back here; null when there is none.
     */
    static Provider platformProvider(String filter) {
        Provider[] providers = Security.getProviders(filter);
        for (Provider p : providers == null ? new Provider[0] : providers) {
            if (!JAVA_PROVIDER_NAME.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    /** The platform X.509 factory. */
    private static CertificateFactory platformFactory() throws CertificateException {
        Provider p = platformProvider("CertificateFactory.X.509");
        if (p == null) {
            throw new CertificateException("No platform X.509 certificate factory");
        }
        return CertificateFactory.getInstance("X.509", p);
    }

    /** 0 when the bytes are not a certificate, as d2i returns NULL. */
    public static long d2i_X509(byte[] encoded) {
        try {
            // The platform X.509 factory also reads Base64 text between BEGIN and END lines, so
            // PEM bytes get a handle here. The library's d2i_X509 parses only DER and returns 0
            // for them.
            return newHandle(platformFactory().generateCertificate(new ByteArrayInputStream(encoded)));
        } catch (CertificateException | RuntimeException e) {
            return 0;
        }
    }

    public static byte[] i2d_X509(long x509) {
        try {
            return get(x509, X509Certificate.class).getEncoded();
        } catch (CertificateException e) {
            return null;
        }
    }

    /** Certificates are immutable, so a duplicate is a second handle to the same object. */
    public static long X509_dup(long x509) {
        return newHandle(get(x509, X509Certificate.class));
    }

    public static void X509_free(long x509) {
        free(x509);
    }

    public static long d2i_X509_CRL(byte[] encoded) {
        try {
            // As in d2i_X509, PEM text is accepted here, where the library takes only DER and
            // returns 0.
            return newHandle(platformFactory().generateCRL(new ByteArrayInputStream(encoded)));
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte[] i2d_X509_CRL(long crl) {
        try {
            return get(crl, X509CRL.class).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    public static void X509_CRL_free(long crl) {
        free(crl);
    }

    /** Returns 1 on success, 0 on failure. */
    public static int PEM_write_bio_X509_CRL(long bio, long crl) {
        try {
            String pem = "-----BEGIN X509 CRL-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(get(crl, X509CRL.class).getEncoded())
                    + "\n-----END X509 CRL-----\n";
            get(bio, OutputStream.class).write(pem.getBytes(StandardCharsets.US_ASCII));
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- stacks -------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static List<Long> stack(long sk) {
        return get(sk, List.class);
    }

    public static long sk_X509_new() {
        return newHandle(Collections.synchronizedList(new ArrayList<Long>()));
    }

    /** Frees the stack only, not the certificates in it. */
    public static void sk_X509_free(long sk) {
        free(sk);
    }

    public static int sk_X509_num(long sk) {
        return stack(sk).size();
    }

    public static long sk_X509_value(long sk, int i) {
        // An index below 0, or at or past the size, throws IndexOutOfBoundsException here, and so
        // do the other _value functions below. The library's stack lookup returns NULL for it.
        return stack(sk).get(i);
    }

    /** Returns the new number of elements. */
    public static int sk_X509_push(long sk, long x509) {
        get(x509, X509Certificate.class);
        List<Long> list = stack(sk);
        list.add(x509);
        return list.size();
    }

    public static int sk_X509_CRL_num(long sk) {
        return stack(sk).size();
    }

    public static long sk_X509_CRL_value(long sk, int i) {
        return stack(sk).get(i);
    }

    public static int sk_X509AT_num(long sk) {
        return stack(sk).size();
    }

    public static long sk_X509AT_value(long sk, int i) {
        return stack(sk).get(i);
    }

    public static int sk_PKCS7_SIGNER_INFO_num(long sk) {
        return stack(sk).size();
    }

    public static long sk_PKCS7_SIGNER_INFO_value(long sk, int i) {
        return stack(sk).get(i);
    }

    // ---- BIO over Java streams ----------------------------------------------------------------

    public static long create_BIO_InputStream(InputStream is, boolean isFinite) {
        return newHandle(is);
    }

    public static long create_BIO_OutputStream(OutputStream os) {
        return newHandle(os);
    }

    /** The Java stream is not closed. */
    public static void BIO_free_all(long bio) {
        free(bio);
    }

    public static void BIO_write(long bio, byte[] buffer, int offset, int length) throws IOException {
        get(bio, OutputStream.class).write(buffer, offset, length);
    }

    // ---- X509_VERIFY_PARAM --------------------------------------------------------------------

    private static final long X509_V_FLAG_USE_CHECK_TIME = 0x2;
    private static final long X509_V_FLAG_CRL_CHECK = 0x4;
    private static final long X509_V_FLAG_CRL_CHECK_ALL = 0x8;
    private static final long X509_V_FLAG_EXPLICIT_POLICY = 0x100;
    private static final long X509_V_FLAG_INHIBIT_ANY = 0x200;
    private static final long X509_V_FLAG_INHIBIT_MAP = 0x400;
    private static final long X509_V_FLAG_CHECK_SS_SIGNATURE = 0x4000;

    private static final class VerifyParam {
        String name;
        long flags;
        int purpose;
        int trust;
        int depth = -1;
        Date time;
        List<String> policies = new ArrayList<>();
        String host;
        String ip;

        VerifyParam copy() {
            VerifyParam c = new VerifyParam();
            c.name = name;
            c.flags = flags;
            c.purpose = purpose;
            c.trust = trust;
            c.depth = depth;
            c.time = time == null ? null : new Date(time.getTime());
            c.policies = new ArrayList<>(policies);
            c.host = host;
            c.ip = ip;
            return c;
        }
    }

    private static VerifyParam param(long ctx) {
        return get(ctx, VerifyParam.class);
    }

    public static long X509_VERIFY_PARAM_new() {
        return newHandle(new VerifyParam());
    }

    public static void X509_VERIFY_PARAM_free(long ctx) {
        free(ctx);
    }

    public static int X509_VERIFY_PARAM_set1_name(long ctx, String name) {
        param(ctx).name = name;
        return 1;
    }

    public static int X509_VERIFY_PARAM_set_flags(long ctx, long flags) {
        param(ctx).flags |= flags;
        return 1;
    }

    public static int X509_VERIFY_PARAM_clear_flags(long ctx, long flags) {
        param(ctx).flags &= ~flags;
        return 1;
    }

    public static long X509_VERIFY_PARAM_get_flags(long ctx) {
        return param(ctx).flags;
    }

    /** X509_PURPOSE_* id: 1 SSL client, 2 SSL server, 3 Netscape SSL server, 4 S/MIME sign, ... */
    public static int X509_VERIFY_PARAM_set_purpose(long ctx, int purpose) {
        param(ctx).purpose = purpose;
        return 1;
    }

    /** Kept only: there are no per-certificate trust settings here, so added roots are trusted. */
    public static int X509_VERIFY_PARAM_set_trust(long ctx, int trust) {
        param(ctx).trust = trust;
        return 1;
    }

    /** The most intermediate CA certificates a chain may hold; -1 is no limit. */
    public static void X509_VERIFY_PARAM_set_depth(long ctx, int depth) {
        param(ctx).depth = depth;
    }

    public static int X509_VERIFY_PARAM_get_depth(long ctx) {
        return param(ctx).depth;
    }

    /** Also turns on X509_V_FLAG_USE_CHECK_TIME, as the library does. */
    public static void X509_VERIFY_PARAM_set_time(long ctx, Date date) {
        VerifyParam p = param(ctx);
        p.time = new Date(date.getTime());
        p.flags |= X509_V_FLAG_USE_CHECK_TIME;
    }

    public static int X509_VERIFY_PARAM_add0_policy_str(long ctx, String oid) {
        param(ctx).policies.add(oid);
        return 1;
    }

    public static int X509_VERIFY_PARAM_set1_host(long ctx, String name) {
        param(ctx).host = name;
        return 1;
    }

    public static int X509_VERIFY_PARAM_set1_ip(long ctx, String ip) {
        param(ctx).ip = ip;
        return 1;
    }

    // ---- X509_STORE and X509_STORE_CTX --------------------------------------------------------

    private static final class Store {
        final List<X509Certificate> certs = new ArrayList<>();
        final List<X509CRL> crls = new ArrayList<>();
        final List<String> locations = new ArrayList<>();
        VerifyParam param = new VerifyParam();
    }

    private static final class StoreCtx {
        Store store;
        X509Certificate leaf;
        List<X509Certificate> untrusted;
        int error;
        long chain;
    }

    public static long X509_STORE_new() {
        return newHandle(new Store());
    }

    public static void X509_STORE_free(long store) {
        free(store);
    }

    /** The store keeps its own copy of the parameters. */
    public static int X509_STORE_set1_param(long store, long param) {
        Store s = get(store, Store.class);
        synchronized (s) {
            // This replaces the store's parameters outright. The library merges instead: it ORs
            // the given flags into the store's flags and copies the other fields only where the
            // given parameters differ from their defaults.
            s.param = param(param).copy();
        }
        return 1;
    }

    public static int X509_STORE_add_cert(long store, long x509) {
        X509Certificate cert = get(x509, X509Certificate.class);
        Store s = get(store, Store.class);
        synchronized (s) {
            if (!s.certs.contains(cert)) {
                s.certs.add(cert);
            }
        }
        return 1;
    }

    public static int X509_STORE_add_crl(long store, long crl) {
        X509CRL c = get(crl, X509CRL.class);
        Store s = get(store, Store.class);
        synchronized (s) {
            if (!s.crls.contains(c)) {
                s.crls.add(c);
            }
        }
        return 1;
    }

    /**
     * Trusted certificates (and CRLs) are looked up in the file or directory when a chain is
     * verified. Returns 0 if neither exists.
     */
    public static int X509_STORE_load_locations(long store, String file, String dir) {
        Store s = get(store, Store.class);
        int ok = 0;
        synchronized (s) {
            for (String location : new String[] {file, dir}) {
                if (location != null && new File(location).exists()) {
                    // Only existence is checked now, and the files are parsed again on each
                    // X509_verify_cert. So a file that holds no certificates still gives 1 here,
                    // and a directory is read in full, not by hashed names. The library loads a
                    // file at this call and returns 0 when it cannot.
                    s.locations.add(location);
                    ok = 1;
                }
            }
        }
        return ok;
    }

    public static long X509_STORE_CTX_new() {
        return newHandle(new StoreCtx());
    }

    public static void X509_STORE_CTX_free(long ctx) {
        X509_STORE_CTX_cleanup(ctx);
        free(ctx);
    }

    /** untrusted is a stack of candidate intermediates, 0 for none. Returns 1. */
    public static int X509_STORE_CTX_init(long ctx, long store, long x509, long untrusted) {
        StoreCtx c = get(ctx, StoreCtx.class);
        X509_STORE_CTX_cleanup(ctx);
        c.store = get(store, Store.class);
        c.leaf = get(x509, X509Certificate.class);
        c.untrusted = new ArrayList<>();
        if (untrusted != 0) {
            for (Long h : new ArrayList<>(stack(untrusted))) {
                c.untrusted.add(get(h, X509Certificate.class));
            }
        }
        return 1;
    }

    /** Frees the chain the context built. */
    public static void X509_STORE_CTX_cleanup(long ctx) {
        StoreCtx c = get(ctx, StoreCtx.class);
        if (c.chain != 0) {
            for (Long h : stack(c.chain)) {
                free(h);
            }
            free(c.chain);
        }
        c.chain = 0;
        c.store = null;
        c.leaf = null;
        c.untrusted = null;
        c.error = 0;
    }

    public static int X509_STORE_CTX_get_error(long ctx) {
        return get(ctx, StoreCtx.class).error;
    }

    /** The chain as far as it was built, leaf first; it belongs to the context. */
    public static long X509_STORE_CTX_get_chain(long ctx) {
        return get(ctx, StoreCtx.class).chain;
    }

    // X509_V_ERR_* codes of the library
    private static final int X509_V_OK = 0;
    private static final int X509_V_ERR_UNSPECIFIED = 1;
    private static final int X509_V_ERR_UNABLE_TO_GET_CRL = 3;
    private static final int X509_V_ERR_CERT_SIGNATURE_FAILURE = 7;
    private static final int X509_V_ERR_CRL_SIGNATURE_FAILURE = 8;
    private static final int X509_V_ERR_CERT_NOT_YET_VALID = 9;
    private static final int X509_V_ERR_CERT_HAS_EXPIRED = 10;
    private static final int X509_V_ERR_CRL_NOT_YET_VALID = 11;
    private static final int X509_V_ERR_CRL_HAS_EXPIRED = 12;
    private static final int X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT = 18;
    private static final int X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN = 19;
    private static final int X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY = 20;
    private static final int X509_V_ERR_CERT_CHAIN_TOO_LONG = 22;
    private static final int X509_V_ERR_CERT_REVOKED = 23;
    private static final int X509_V_ERR_INVALID_CA = 24;
    private static final int X509_V_ERR_PATH_LENGTH_EXCEEDED = 25;
    private static final int X509_V_ERR_INVALID_PURPOSE = 26;
    private static final int X509_V_ERR_KEYUSAGE_NO_CERTSIGN = 32;
    private static final int X509_V_ERR_UNHANDLED_CRITICAL_EXTENSION = 34;
    private static final int X509_V_ERR_NO_EXPLICIT_POLICY = 43;
    private static final int X509_V_ERR_PERMITTED_VIOLATION = 47;
    private static final int X509_V_ERR_HOSTNAME_MISMATCH = 62;
    private static final int X509_V_ERR_IP_ADDRESS_MISMATCH = 64;

    private static final Map<Integer, String> ERROR_STRINGS = new HashMap<>();

    static {
        ERROR_STRINGS.put(X509_V_OK, "ok");
        ERROR_STRINGS.put(X509_V_ERR_UNSPECIFIED, "unspecified certificate verification error");
        ERROR_STRINGS.put(2, "unable to get issuer certificate");
        ERROR_STRINGS.put(X509_V_ERR_UNABLE_TO_GET_CRL, "unable to get certificate CRL");
        ERROR_STRINGS.put(X509_V_ERR_CERT_SIGNATURE_FAILURE, "certificate signature failure");
        ERROR_STRINGS.put(X509_V_ERR_CRL_SIGNATURE_FAILURE, "CRL signature failure");
        ERROR_STRINGS.put(X509_V_ERR_CERT_NOT_YET_VALID, "certificate is not yet valid");
        ERROR_STRINGS.put(X509_V_ERR_CERT_HAS_EXPIRED, "certificate has expired");
        ERROR_STRINGS.put(X509_V_ERR_CRL_NOT_YET_VALID, "CRL is not yet valid");
        ERROR_STRINGS.put(X509_V_ERR_CRL_HAS_EXPIRED, "CRL has expired");
        ERROR_STRINGS.put(X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT, "self signed certificate");
        ERROR_STRINGS.put(X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN, "self signed certificate in certificate chain");
        ERROR_STRINGS.put(X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY, "unable to get local issuer certificate");
        ERROR_STRINGS.put(X509_V_ERR_CERT_CHAIN_TOO_LONG, "certificate chain too long");
        ERROR_STRINGS.put(X509_V_ERR_CERT_REVOKED, "certificate revoked");
        ERROR_STRINGS.put(X509_V_ERR_INVALID_CA, "invalid CA certificate");
        ERROR_STRINGS.put(X509_V_ERR_PATH_LENGTH_EXCEEDED, "path length constraint exceeded");
        ERROR_STRINGS.put(X509_V_ERR_INVALID_PURPOSE, "unsupported certificate purpose");
        ERROR_STRINGS.put(X509_V_ERR_KEYUSAGE_NO_CERTSIGN, "key usage does not include certificate signing");
        ERROR_STRINGS.put(X509_V_ERR_UNHANDLED_CRITICAL_EXTENSION, "unhandled critical extension");
        ERROR_STRINGS.put(X509_V_ERR_NO_EXPLICIT_POLICY, "no explicit policy");
        ERROR_STRINGS.put(X509_V_ERR_PERMITTED_VIOLATION, "permitted subtree violation");
        ERROR_STRINGS.put(X509_V_ERR_HOSTNAME_MISMATCH, "Hostname mismatch");
        ERROR_STRINGS.put(X509_V_ERR_IP_ADDRESS_MISMATCH, "IP address mismatch");
    }

    public static String X509_verify_cert_error_string(int error) {
        String s = ERROR_STRINGS.get(error);
        return s != null ? s : "error number " + error;
    }

    /** Returns 1 if the leaf verifies, 0 otherwise; the reason is in X509_STORE_CTX_get_error. */
    public static int X509_verify_cert(long ctx) {
        StoreCtx c = get(ctx, StoreCtx.class);
        if (c.store == null) {
            throw new IllegalStateException("X509_STORE_CTX not initialised");
        }
        VerifyParam p;
        List<X509Certificate> trusted;
        List<X509CRL> crls;
        synchronized (c.store) {
            // The parameters are read from the store at verification, so a change made to the
            // store after X509_STORE_CTX_init still counts. The library copies the store's
            // parameters into the context at init.
            p = c.store.param.copy();
            trusted = new ArrayList<>(c.store.certs);
            crls = new ArrayList<>(c.store.crls);
            for (String location : c.store.locations) {
                loadLocation(new File(location), trusted, crls);
            }
        }
        Date at = (p.flags & X509_V_FLAG_USE_CHECK_TIME) != 0 && p.time != null ? p.time : new Date();

        List<X509Certificate> chain = new ArrayList<>();
        chain.add(c.leaf);
        int error = buildChain(chain, trusted, c.untrusted);
        long sk = sk_X509_new();
        for (X509Certificate cert : chain) {
            stack(sk).add(newHandle(cert));
        }
        c.chain = sk;
        if (error == X509_V_OK && p.depth >= 0 && chain.size() > p.depth + 2) {
            error = X509_V_ERR_CERT_CHAIN_TOO_LONG;
        }
        if (error == X509_V_OK) {
            error = checkPurpose(c.leaf, p.purpose);
        }
        if (error == X509_V_OK) {
            error = checkId(c.leaf, p);
        }
        if (error == X509_V_OK && (p.flags & X509_V_FLAG_CRL_CHECK) != 0) {
            error = checkRevocation(chain, crls, at, (p.flags & X509_V_FLAG_CRL_CHECK_ALL) != 0);
        }
        if (error == X509_V_OK) {
            error = checkPath(chain, at, p);
        }
        c.error = error;
        return error == X509_V_OK ? 1 : 0;
    }

    private static void loadLocation(File location, List<X509Certificate> certs, List<X509CRL> crls) {
        File[] files = location.isDirectory() ? location.listFiles() : new File[] {location};
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            try {
                byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
                try {
                    for (Certificate cert : platformFactory().generateCertificates(new ByteArrayInputStream(data))) {
                        certs.add((X509Certificate) cert);
                    }
                } catch (CertificateException e) {
                    for (CRL crl : platformFactory().generateCRLs(new ByteArrayInputStream(data))) {
                        crls.add((X509CRL) crl);
                    }
                }
            } catch (Exception e) {
                // a file that is neither certificates nor CRLs is skipped, as the library does
            }
        }
    }

    /**
     * Extends chain up to a trusted certificate, and through trusted issuers up to the self-signed
     * root as the library does: the issuer is looked for among the trusted ones first, then among
     * the untrusted ones.
     */
    private static int buildChain(List<X509Certificate> chain, List<X509Certificate> trusted,
                                  List<X509Certificate> untrusted) {
        while (true) {
            X509Certificate current = chain.get(chain.size() - 1);
            X509Certificate issuer = findIssuer(current, trusted, chain);
            // Any certificate that is in the trusted list ends the chain here when no further
            // trusted issuer is found, even one that is not self-signed. The library accepts such
            // a trusted end only with X509_V_FLAG_PARTIAL_CHAIN set, and reports a missing issuer
            // otherwise.
            if (trusted.contains(current) && issuer == null) {
                return X509_V_OK;
            }
            if (issuer != null) {
                chain.add(issuer);
                continue;
            }
            if (current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                return chain.size() == 1 ? X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT
                        : X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN;
            }
            issuer = findIssuer(current, untrusted, chain);
            if (issuer == null) {
                return X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY;
            }
            chain.add(issuer);
        }
    }

    /** A candidate named as issuer; one whose key verifies the signature is preferred. */
    private static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> candidates,
                                              List<X509Certificate> chain) {
        X509Certificate byName = null;
        for (X509Certificate candidate : candidates) {
            if (chain.contains(candidate)
                    || !candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                continue;
            }
            try {
                cert.verify(candidate.getPublicKey());
                return candidate;
            } catch (Exception e) {
                if (byName == null) {
                    byName = candidate;
                }
            }
        }
        return byName;
    }

    /**
     * Only the leaf's extended key usage is checked, and any purpose without a case passes, such
     * as 6 (CRL signing). The library's purpose check also looks at key usage and the Netscape
     * certificate type, and checks each CA certificate of the chain for CA use.
     */
    private static int checkPurpose(X509Certificate leaf, int purpose) {
        String eku;
        switch (purpose) {
            case 1: eku = "1.3.6.1.5.5.7.3.2"; break;          // SSL client
            case 2: case 3: eku = "1.3.6.1.5.5.7.3.1"; break;  // SSL server
            case 4: case 5: eku = "1.3.6.1.5.5.7.3.4"; break;  // S/MIME
            case 8: eku = "1.3.6.1.5.5.7.3.9"; break;          // OCSP helper
            case 9: eku = "1.3.6.1.5.5.7.3.8"; break;          // time stamping
            default: return X509_V_OK;
        }
        try {
            List<String> usages = leaf.getExtendedKeyUsage();
            if (usages == null || usages.contains(eku) || usages.contains("2.5.29.37.0")) {
                return X509_V_OK;
            }
        } catch (CertificateException e) {
            // an unreadable extension fails the check
        }
        return X509_V_ERR_INVALID_PURPOSE;
    }

    private static int checkId(X509Certificate leaf, VerifyParam p) {
        try {
            if (p.host != null && !matchesHost(leaf, p.host)) {
                return X509_V_ERR_HOSTNAME_MISMATCH;
            }
            if (p.ip != null && !matchesIp(leaf, p.ip)) {
                return X509_V_ERR_IP_ADDRESS_MISMATCH;
            }
        } catch (CertificateException e) {
            return p.host != null ? X509_V_ERR_HOSTNAME_MISMATCH : X509_V_ERR_IP_ADDRESS_MISMATCH;
        }
        return X509_V_OK;
    }

    /** DNS names of the subjectAltName; the subject CN only when there are none. */
    private static boolean matchesHost(X509Certificate cert, String host) throws CertificateException {
        List<String> names = new ArrayList<>();
        Collection<List<?>> alt = cert.getSubjectAlternativeNames();
        if (alt != null) {
            for (List<?> name : alt) {
                if (Integer.valueOf(2).equals(name.get(0))) {
                    names.add((String) name.get(1));
                }
            }
        }
        if (names.isEmpty()) {
            try {
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                    if ("CN".equalsIgnoreCase(rdn.getType())) {
                        names.add(rdn.getValue().toString());
                    }
                }
            } catch (InvalidNameException e) {
                throw new CertificateException(e);
            }
        }
        String h = host.toLowerCase(Locale.ROOT);
        for (String name : names) {
            String n = name.toLowerCase(Locale.ROOT);
            // "*.example.by" stands for exactly one leftmost label
            if (n.equals(h) || (n.startsWith("*.") && h.indexOf('.') > 0
                    && h.substring(h.indexOf('.')).equals(n.substring(1)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesIp(X509Certificate cert, String ip) throws CertificateException {
        Collection<List<?>> alt = cert.getSubjectAlternativeNames();
        if (alt == null) {
            return false;
        }
        try {
            InetAddress wanted = InetAddress.getByName(ip);
            for (List<?> name : alt) {
                if (Integer.valueOf(7).equals(name.get(0))
                        && InetAddress.getByName((String) name.get(1)).equals(wanted)) {
                    return true;
                }
            }
        } catch (IOException e) {
            throw new CertificateException(e);
        }
        return false;
    }

    /** The leaf only, or with CRL_CHECK_ALL every certificate of the chain, trust anchor included. */
    private static int checkRevocation(List<X509Certificate> chain, List<X509CRL> crls, Date at, boolean all) {
        int last = all ? chain.size() - 1 : 0;
        for (int i = 0; i <= last; i++) {
            X509Certificate cert = chain.get(i);
            X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : cert;
            int error = checkCrl(cert, issuer, crls, at);
            if (error != X509_V_OK) {
                return error;
            }
        }
        return X509_V_OK;
    }

    /** The newest CRL of the certificate's issuer decides. */
    private static int checkCrl(X509Certificate cert, X509Certificate issuer, List<X509CRL> crls, Date at) {
        X509CRL crl = null;
        for (X509CRL candidate : crls) {
            if (candidate.getIssuerX500Principal().equals(cert.getIssuerX500Principal())
                    && (crl == null || candidate.getThisUpdate().after(crl.getThisUpdate()))) {
                crl = candidate;
            }
        }
        if (crl == null) {
            return X509_V_ERR_UNABLE_TO_GET_CRL;
        }
        if (crl.getThisUpdate().after(at)) {
            return X509_V_ERR_CRL_NOT_YET_VALID;
        }
        if (crl.getNextUpdate() != null && crl.getNextUpdate().before(at)) {
            return X509_V_ERR_CRL_HAS_EXPIRED;
        }
        try {
            crl.verify(issuer.getPublicKey());
        } catch (Exception e) {
            return X509_V_ERR_CRL_SIGNATURE_FAILURE;
        }
        return crl.getRevokedCertificate(cert.getSerialNumber()) != null ? X509_V_ERR_CERT_REVOKED : X509_V_OK;
    }

    /** Signatures, validity, CA constraints and policies, by PKIX with revocation left out. */
    private static int checkPath(List<X509Certificate> chain, Date at, VerifyParam p) {
        X509Certificate anchor = chain.get(chain.size() - 1);
        try {
            // PKIX takes the trust anchor as given; the library also checks its dates and, with
            // CHECK_SS_SIGNATURE, its self-signature.
            anchor.checkValidity(at);
            if ((p.flags & X509_V_FLAG_CHECK_SS_SIGNATURE) != 0
                    && anchor.getSubjectX500Principal().equals(anchor.getIssuerX500Principal())) {
                try {
                    anchor.verify(anchor.getPublicKey());
                } catch (Exception e) {
                    return X509_V_ERR_CERT_SIGNATURE_FAILURE;
                }
            }
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
            params.setRevocationEnabled(false);
            params.setDate(at);
            params.setExplicitPolicyRequired((p.flags & X509_V_FLAG_EXPLICIT_POLICY) != 0);
            params.setAnyPolicyInhibited((p.flags & X509_V_FLAG_INHIBIT_ANY) != 0);
            params.setPolicyMappingInhibited((p.flags & X509_V_FLAG_INHIBIT_MAP) != 0);
            if (!p.policies.isEmpty()) {
                params.setInitialPolicies(new HashSet<>(p.policies));
            }
            CertPathValidator.getInstance("PKIX").validate(
                    platformFactory().generateCertPath(chain.subList(0, chain.size() - 1)), params);
            return X509_V_OK;
        } catch (CertificateExpiredException e) {
            return X509_V_ERR_CERT_HAS_EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return X509_V_ERR_CERT_NOT_YET_VALID;
        } catch (CertPathValidatorException e) {
            return toError(e.getReason());
        } catch (Exception e) {
            return X509_V_ERR_UNSPECIFIED;
        }
    }

    private static int toError(CertPathValidatorException.Reason reason) {
        if (reason == BasicReason.EXPIRED) {
            return X509_V_ERR_CERT_HAS_EXPIRED;
        } else if (reason == BasicReason.NOT_YET_VALID) {
            return X509_V_ERR_CERT_NOT_YET_VALID;
        } else if (reason == BasicReason.INVALID_SIGNATURE || reason == BasicReason.ALGORITHM_CONSTRAINED) {
            return X509_V_ERR_CERT_SIGNATURE_FAILURE;
        } else if (reason == BasicReason.REVOKED) {
            return X509_V_ERR_CERT_REVOKED;
        } else if (reason == PKIXReason.NOT_CA_CERT) {
            return X509_V_ERR_INVALID_CA;
        } else if (reason == PKIXReason.PATH_TOO_LONG) {
            return X509_V_ERR_PATH_LENGTH_EXCEEDED;
        } else if (reason == PKIXReason.INVALID_KEY_USAGE) {
            return X509_V_ERR_KEYUSAGE_NO_CERTSIGN;
        } else if (reason == PKIXReason.UNRECOGNIZED_CRIT_EXT) {
            return X509_V_ERR_UNHANDLED_CRITICAL_EXTENSION;
        } else if (reason == PKIXReason.INVALID_POLICY) {
            return X509_V_ERR_NO_EXPLICIT_POLICY;
        } else if (reason == PKIXReason.INVALID_NAME) {
            return X509_V_ERR_PERMITTED_VIOLATION;
        }
        return X509_V_ERR_UNSPECIFIED;
    }

    // ---- contexts that only the missing parts of the library allocate: freeing drops them ------

    public static void EVP_MD_CTX_destroy(long ctx) {
        free(ctx);
    }

    public static void EVP_CIPHER_CTX_free(long ctx) {
        free(ctx);
    }

    public static void EVP_AEAD_CTX_cleanup(long ctx) {
        free(ctx);
    }

    public static void HMAC_CTX_free(long ctx) {
        free(ctx);
    }

    public static void CMAC_CTX_free(long ctx) {
        free(ctx);
    }

    public static void EC_GROUP_clear_free(long ctx) {
        free(ctx);
    }

    public static void EC_POINT_clear_free(long ctx) {
        free(ctx);
    }

    public static void EVP_PKEY_free(long pkey) {
        free(pkey);
    }

    /** pkey is the Java EVP_PKEY reference object (NativeRef.EVP_PKEY), as the JNI side takes it. */
    public static int EVP_PKEY_set_type(Object pkey, int type) {
        throw unavailable("EVP_PKEY");
    }

    // ---- engines, PKCS#11 and keys: not available ---------------------------------------------

    /** 0: no engine of that id. */
    public static long ENGINE_by_id(String id) {
        return 0;
    }

    public static int ENGINE_init(long engine) {
        throw unavailable("ENGINE");
    }

    public static long ENGINE_stb_load_cert_ctrl(long engine, String alias) {
        throw unavailable("ENGINE");
    }

    public static long ENGINE_stb_load_private_key(long engine, String alias, char[] password)
            throws InvalidKeyException {
        throw unavailable("ENGINE");
    }

    /** The slots of a PKCS#11 library as PKCS11SlotInfo objects; null: no such library. */
    public static Object[] PKCS11_get_slot_list(String providerType) {
        return null;
    }

    public static long PKEY_Gen_Pair(String params, String algorithm, String password, String unused) {
        throw unavailable("PKCS#11 key generation");
    }

    public static long d2i_PKCS8_PRIV_KEY_INFO(byte[] encoded) {
        throw unavailable("Private key import");
    }

    public static byte[] i2d_PUBKEY(long pkey) {
        throw unavailable("EVP_PKEY");
    }

    // ---- objects and ASN.1 types --------------------------------------------------------------

    /** 0 (NID_undef): the stand-in has no object table. */
    public static int OBJ_txt2nid(String oid) {
        return 0;
    }

    public static long OBJ_nid2obj(int nid) {
        throw unavailable("ASN1_OBJECT");
    }

    public static int OBJ_obj2nid(long obj) {
        throw unavailable("ASN1_OBJECT");
    }

    public static long ASN1_UTCTIME_set(long s, long t) {
        throw unavailable("ASN1_UTCTIME");
    }

    public static int ASN1_TYPE_get(long type) {
        throw unavailable("ASN1_TYPE");
    }

    public static long ASN1_TYPE_get_ASN1_OBJECT(long type) {
        throw unavailable("ASN1_TYPE");
    }

    public static long ASN1_TYPE_get_ASN1_OCTET_STRING(long type) {
        throw unavailable("ASN1_TYPE");
    }

    public static long ASN1_TYPE_get_ASN1_UTCTIME(long type) {
        throw unavailable("ASN1_TYPE");
    }

    public static byte[] i2d_ASN1_OCTET_STRING(long octetString) {
        throw unavailable("ASN1_OCTET_STRING");
    }

    public static void ASN1_TIME_to_Calendar(long time, Calendar calendar) {
        throw unavailable("ASN1_TIME");
    }

    public static void ASN1_GENERALIZEDTIME_to_Calendar(long time, Calendar calendar) {
        throw unavailable("ASN1_GENERALIZEDTIME");
    }

    // ---- PKCS#7: not available; pkcs7 is the Java OpenSSLPKCS7Context object -----------------

    public static long PKCS7_new() {
        throw unavailable("PKCS#7");
    }

    public static void PKCS7_free(long pkcs7) {
        free(pkcs7);
    }

    public static long d2i_PKCS7_bio_bel(long bio) {
        throw unavailable("PKCS#7");
    }

    public static byte[] i2d_PKCS7_ctx(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_set_type(Object pkcs7, int nid) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_get_type_nid(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_content_new(Object pkcs7, int nid) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_get_content(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static byte[] PKCS7_get_data(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_set_detached(Object pkcs7, int detached) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_get_detached(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_set_default_version(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_dataInit(Object pkcs7, long bio) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_dataFinal(Object pkcs7, long bio) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_add_certificate(Object pkcs7, long x509) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_add_attribute_certificate(Object pkcs7, long x509at) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_add_crl(Object pkcs7, long crl) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_add_signer(Object pkcs7, long signerInfo) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_get_certificates(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_get_attribute_certificates(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_get_crls(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_get_signer_info(Object pkcs7) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_cert_from_signer_info(Object pkcs7, long signerInfo) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_signatureVerify(long bio, Object pkcs7, long signerInfo, long x509) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_signatureVerifyWithoutHashComparing(long bio, Object pkcs7, long signerInfo, long x509) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_SIGNER_INFO_new() {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_SIGNER_INFO_dup(long signerInfo) {
        throw unavailable("PKCS#7");
    }

    public static void PKCS7_SIGNER_INFO_free(long signerInfo) {
        free(signerInfo);
    }

    public static int PKCS7_SIGNER_INFO_set(long signerInfo, long x509, long pkey, long md) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_SIGNER_INFO_set_signer_identifier(long signerInfo, long x509) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_SIGNER_INFO_sign(long signerInfo) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_add1_attrib_digest(long signerInfo, byte[] digest) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_add_signed_attribute(long signerInfo, int nid, int type, long value) {
        throw unavailable("PKCS#7");
    }

    public static int PKCS7_add_attribute(long signerInfo, int nid, int type, long value) {
        throw unavailable("PKCS#7");
    }

    public static long PKCS7_get_signed_attribute(long signerInfo, int nid) {
        throw unavailable("PKCS#7");
    }

    public static byte[] PKCS7_skid_from_signer_info(long signerInfo) {
        throw unavailable("PKCS#7");
    }

    public static byte[] PKCS7_issuer_from_signer_info(long signerInfo) {
        throw unavailable("PKCS#7");
    }

    public static byte[] PKCS7_serial_from_signer_info(long signerInfo) {
        throw unavailable("PKCS#7");
    }

    public static long EVP_get_digestbynid(int nid) {
        throw unavailable("EVP_MD");
    }

    // ---- attribute certificates: not available ------------------------------------------------

    public static long d2i_X509AT(byte[] encoded) {
        throw unavailable("Attribute certificates");
    }

    public static long d2i_X509AT_bio(long bio) {
        throw unavailable("Attribute certificates");
    }

    public static long PEM_read_bio_X509AT(long bio) {
        throw unavailable("Attribute certificates");
    }

    public static byte[] i2d_X509AT(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static void X509AT_free(long x509at) {
        free(x509at);
    }

    public static int X509AT_cmp(long a, long b) {
        throw unavailable("Attribute certificates");
    }

    public static byte[] X509AT_get_attr_oid(long x509at, String oid) {
        throw unavailable("Attribute certificates");
    }

    public static byte[] X509AT_get_ext_oid(long x509at, String oid) {
        throw unavailable("Attribute certificates");
    }

    public static byte[] X509AT_get_issuer_name(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static byte[] X509AT_get_serialNumber(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static long X509AT_get_notBefore(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static long X509AT_get_notAfter(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static String get_X509_sig_alg_oid(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static byte[] get_X509AT_cert_info_enc(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static byte[] get_X509AT_signature(long x509at) {
        throw unavailable("Attribute certificates");
    }

    public static int X509AT_print_ex(long bio, long x509at, long nmflag, long certflag) {
        throw unavailable("Attribute certificates");
    }

    /** pkey is the Java EVP_PKEY reference object. */
    public static int X509AT_verify(long x509at, Object pkey) {
        throw unavailable("Attribute certificates");
    }

    /** 1 if x509 is the holder the attribute certificate names. */
    public static int X509AT_check_holder(long x509at, long x509) {
        throw unavailable("Attribute certificates");
    }

    /** Positive if not revoked, else the negated X509_V_ERR_* code. */
    public static int X509AT_isNotRevoked(long store, long issuer, long x509at) {
        throw unavailable("Attribute certificates");
    }
}
