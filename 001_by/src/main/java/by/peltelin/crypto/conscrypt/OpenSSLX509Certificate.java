/*
 * Represents an X.509 certificate by its native X509 pointer, which getContext gives to native
 * code. The Java view is a second, platform-parsed certificate: either handed in through
 * setInnerCert by the factory or the holder subclass, or built on first use by encoding the native
 * context to DER and parsing it with the platform factory. All X509Certificate getters and verify
 * calls go to that view; only getEncoded asks the native library directly. Whether the native
 * pointer is freed with this object is fixed at construction.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate held as a native X509 context. The Java view of its fields is parsed
 * lazily from the context's DER encoding by the platform certificate factory, as
 * {@link OpenSSLCRLHolder} does for CRLs.
 */
public class OpenSSLX509Certificate extends X509Certificate implements OpenSSLContext {

    /**
     * Its resourceFree hook hands the context to X509_free; one is attached only for contexts this
     * object owns.
     */
    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

        public MyResourceFinalizer(OpenSSLX509Certificate referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
            NativeCrypto.X509_free(context);
        }
    }

    /**
     * Native X509 pointer; never zero after construction, and reassigned by dummyTouch with what
     * DUMMY_touch returns.
     */
    private transient long context;
    /**
     * Lazily filled platform view; null until setInnerCert or the first getter call, and
     * transient, so it is not serialized.
     */
    private transient X509Certificate innerCert;

    /**
     * Takes ownership of ctx: it is freed when this object is collected.
     */
    public OpenSSLX509Certificate(long ctx) {
        this(ctx, true);
    }

    /**
     * With shouldBeFreeded false no finalizer is attached and the pointer stays owned by its
     * source; with true, freeing happens through the finalizer, so the caller must not free it as
     * well.
     */
    OpenSSLX509Certificate(long ctx, boolean shouldBeFreeded) {
        // Rejects a null native pointer up front, so later native calls never see zero from this
        // object.
        if (ctx == 0) {
            throw new NullPointerException("ctx == 0");
        }
        context = ctx;
        if (shouldBeFreeded) {
            new MyResourceFinalizer(this);
        }
    }

    /**
     * An encoding the native library cannot parse is reported as CertificateEncodingException.
     */
    public static OpenSSLX509Certificate fromX509Der(byte[] encoded) throws CertificateEncodingException {
        // The new object owns the parsed context; its Java view is parsed later, on the first
        // getter call, from the native re-encoding.
        return new OpenSSLX509Certificate(parse(encoded));
    }

    /**
     * Shared with the holder subclass, which parses a certificate's own encoding before calling
     * the constructor.
     */
    static long parse(byte[] encoded) throws CertificateEncodingException {
        long ctx = NativeCrypto.d2i_X509(encoded);
        if (ctx == 0) {
            throw new CertificateEncodingException("Unable to parse X.509 certificate");
        }
        return ctx;
    }

    /**
     * Lets callers that already hold a platform-parsed certificate skip the lazy re-parse; it
     * overwrites any view already loaded.
     */
    void setInnerCert(X509Certificate cert) {
        innerCert = cert;
    }

    @Override
    public long getContext() {
        return context;
    }

    /**
     * Keeps this object reachable until the native calls made with its context are done.
     */
    public void dummyTouch() {
        context = NativeCrypto.DUMMY_touch(context);
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        // Encodes the native context on each call, so the bytes reflect the native structure
        // rather than the Java view.
        byte[] encoded = NativeCrypto.i2d_X509(context);
        // Touched right after the native call and before the null check, so the object is still in
        // use while i2d_X509 runs.
        dummyTouch();
        if (encoded == null) {
            throw new CertificateEncodingException("Unable to encode X.509 certificate");
        }
        return encoded;
    }

    /**
     * Synchronized so concurrent first calls parse the certificate once. Example: a fresh
     * fromX509Der result calling getVersion runs getEncoded, feeds the bytes to the platform
     * factory, stores the view, and later getters reuse it. A parsing failure turns into an
     * unchecked RuntimeException, so any getter below may throw it even where X509Certificate
     * declares no exception.
     */
    private synchronized X509Certificate getInnerCert() {
        if (innerCert == null) {
            try {
                innerCert = (X509Certificate) OpenSSLX509CertificateFactory.getPlatformFactory()
                        .generateCertificate(new ByteArrayInputStream(getEncoded()));
            } catch (CertificateException e) {
                throw new RuntimeException("Unable to load certificate", e);
            }
        }
        return innerCert;
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        getInnerCert().checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        getInnerCert().checkValidity(date);
    }

    @Override
    public int getVersion() {
        return getInnerCert().getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return getInnerCert().getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return getInnerCert().getIssuerDN();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return getInnerCert().getIssuerX500Principal();
    }

    @Override
    public Principal getSubjectDN() {
        return getInnerCert().getSubjectDN();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return getInnerCert().getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return getInnerCert().getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return getInnerCert().getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return getInnerCert().getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return getInnerCert().getSignature();
    }

    @Override
    public String getSigAlgName() {
        return getInnerCert().getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return getInnerCert().getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return getInnerCert().getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return getInnerCert().getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return getInnerCert().getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return getInnerCert().getKeyUsage();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return getInnerCert().getExtendedKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return getInnerCert().getBasicConstraints();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return getInnerCert().getSubjectAlternativeNames();
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return getInnerCert().getIssuerAlternativeNames();
    }

    @Override
    public PublicKey getPublicKey() {
        // The key object is the one the platform parser built, not one derived from the native
        // context.
        return getInnerCert().getPublicKey();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // Verification runs in Java through the platform view; the native context takes no part.
        getInnerCert().verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        getInnerCert().verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        getInnerCert().verify(key, sigProvider);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return getInnerCert().hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return getInnerCert().getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return getInnerCert().getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return getInnerCert().getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return getInnerCert().toString();
    }
}
