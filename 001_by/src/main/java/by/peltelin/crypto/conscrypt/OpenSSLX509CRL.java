/*
 * Presents a CRL to Java callers while also holding a native X509_CRL copy of it. The platform
 * factory parses the input into an X509CRL, and its DER encoding is then parsed again natively,
 * with both results kept together. Every X509CRL method answers from the platform object, while
 * getContext hands the native pointer to code that calls the native library. The native copy is
 * released through the finalizer attached at construction.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A CRL held as a native X509_CRL context, with the Java view of its fields from the platform
 * parser.
 */
public class OpenSSLX509CRL extends X509CRL implements OpenSSLContext {

    /**
     * Ties the native context's release to this object; its resourceFree hook passes the context
     * to X509_CRL_free.
     */
    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

        public MyResourceFinalizer(OpenSSLX509CRL referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
            NativeCrypto.X509_CRL_free(context);
        }
    }

    /**
     * Native X509_CRL pointer; transient because a native address means nothing outside this
     * process, and reassigned by dummyTouch with the value DUMMY_touch returns.
     */
    private transient long context;
    /**
     * Platform parse of the same CRL; it answers all the Java-side queries, so both views describe
     * one encoding.
     */
    private final X509CRL innerCrl;

    /**
     * Private, so each instance comes from fromX509CRL with a context already checked to be
     * non-zero, and every instance gets a finalizer, so the context is owned here.
     */
    private OpenSSLX509CRL(long ctx, X509CRL crl) {
        context = ctx;
        innerCrl = crl;
        new MyResourceFinalizer(this);
    }

    /**
     * Reads one CRL (DER, or PEM as the platform parser also accepts) and hands its encoding to
     * the native library.
     */
    public static OpenSSLX509CRL fromX509DerInputStream(InputStream is)
            throws OpenSSLX509CertificateFactory.ParsingException {
        try {
            // Any failure, including a stream the platform factory rejects or a result that is not
            // an X509CRL, surfaces as a ParsingException wrapping the cause.
            return fromX509CRL((X509CRL) OpenSSLX509CertificateFactory.getPlatformFactory().generateCRL(is));
        } catch (Exception e) {
            throw new OpenSSLX509CertificateFactory.ParsingException(e);
        }
    }

    static OpenSSLX509CRL fromX509CRL(X509CRL crl) throws CRLException {
        // The native copy is built from the platform object's encoding, so the two views start
        // from the same bytes; a zero result means the native parser refused them.
        long ctx = NativeCrypto.d2i_X509_CRL(crl.getEncoded());
        if (ctx == 0) {
            throw new CRLException("Unable to parse CRL");
        }
        return new OpenSSLX509CRL(ctx, crl);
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
    public byte[] getEncoded() throws CRLException {
        // Comes from the platform object, not from the native context, so no native call is made
        // here.
        return innerCrl.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // Signature checks run in Java through the platform CRL and the providers it selects; the
        // native context is not consulted.
        innerCrl.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        innerCrl.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        innerCrl.verify(key, sigProvider);
    }

    @Override
    public int getVersion() {
        return innerCrl.getVersion();
    }

    @Override
    public Principal getIssuerDN() {
        return innerCrl.getIssuerDN();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return innerCrl.getIssuerX500Principal();
    }

    @Override
    public Date getThisUpdate() {
        return innerCrl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return innerCrl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        // Revocation lookups, like the other field getters below, are answered by the platform CRL
        // alone.
        return innerCrl.getRevokedCertificate(serialNumber);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
        return innerCrl.getRevokedCertificate(certificate);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return innerCrl.getRevokedCertificates();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return innerCrl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return innerCrl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return innerCrl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return innerCrl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return innerCrl.getSigAlgParams();
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        return innerCrl.isRevoked(cert);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return innerCrl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return innerCrl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return innerCrl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return innerCrl.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return innerCrl.toString();
    }
}
