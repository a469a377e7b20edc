/*
 * Presents a native X509_CRL pointer as a java.security.cert.X509CRL. Every X509CRL query goes to
 * a parsed Java copy that is built on first use from the native DER encoding, unless the
 * constructor was given that copy. The native pointer is used directly only for PEM output.
 * Constructors decide ownership: a holder built from bytes or from an X509CRL registers a
 * finalizer that frees the pointer, while the (long, boolean) form does so only when asked.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;
import by.peltelin.crypto.conscrypt.util.CertUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * A holder for OpenSSL crl context pointer. Can be converted to {@link X509CRL}
 * by lazy initialization
 *
 */
public class OpenSSLCRLHolder extends X509CRL implements OpenSSLContext {

    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

        public MyResourceFinalizer(OpenSSLCRLHolder referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
            free(context);
        }

    }

    /**
     * Static and given only the raw pointer, so the finalizer can free the CRL without the holder
     * instance.
     */
    private static void free(long context) throws Throwable {
        NativeCrypto.X509_CRL_free(context);
    }

    private final long context;
    /**
     * Lazily filled by getInnerCrl and not synchronized, so two threads may each parse and assign
     * their own copy.
     */
    private X509CRL innerCrl;

    /**
     * The CRL is encoded and parsed into a native copy, and the given object is kept so that no
     * later re-parse is needed.
     */
    public OpenSSLCRLHolder(X509CRL crl) throws CRLException {
        this(crl.getEncoded());
        innerCrl = crl;
    }
    /**
     * The native parse result is owned by this holder, so a finalizer is always registered.
     */
    public OpenSSLCRLHolder(byte [] encodedCrl) {
        this(NativeCrypto.d2i_X509_CRL(encodedCrl),true);
    }

    /**
     * With shouldBeFreeded false, no finalizer is created and whoever owns the pointer must free
     * it.
     */
    public OpenSSLCRLHolder(long ctx, boolean shouldBeFreeded) {
        if (ctx == 0) {
            throw new NullPointerException("ctx == 0");
        }
        context = ctx;
        if (shouldBeFreeded)
            new MyResourceFinalizer(this);
    }

    /**
     * An existing holder is returned as it is; any other CRL is copied into a new native object,
     * and a parse failure becomes IllegalArgumentException.
     */
    public static OpenSSLCRLHolder getCRLHolder(X509CRL crl) {
        if (crl instanceof OpenSSLCRLHolder) {
            return (OpenSSLCRLHolder) crl;
        }
        else {
            try {
                return new OpenSSLCRLHolder(crl);
            } catch (CRLException e) {
                throw new IllegalArgumentException("Can not parse passed CRL",e);
            }
        }
    }

    /**
     * Writes PEM text through a native BIO into an in-memory stream. A result other than 1 is an
     * error.
     */
    public static byte[] getPemEncoded(OpenSSLCRLHolder crlHolder) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long bioRef = 0;
        try {
            bioRef = NativeCrypto.create_BIO_OutputStream(baos);
            if (NativeCrypto.PEM_write_bio_X509_CRL(bioRef, crlHolder.getContext()) == 1) {
                return baos.toByteArray();
            }
            else {
                throw new IOException("Can not convert CRl to byte array");
            }
        }
        finally {
            // The BIO is freed on success, on error and on exception; bioRef stays 0 if creating
            // it threw, so nothing is freed then.
            if (bioRef != 0) {
                NativeCrypto.BIO_free_all(bioRef);
            }
        }
    }
    /**
     * Wraps the CRL first, and a wrapping failure is turned into IOException.
     */
    public static byte[] getPemEncoded(X509CRL crl) throws IOException {
        try {
            return getPemEncoded(getCRLHolder(crl));
        } catch (IllegalArgumentException e) {
            throw new IOException("Can not convert CRl to byte array",e);
        }
    }

    public byte[] getPemEncoded() throws IOException {
        return getPemEncoded(this);
    }

    public long getContext() {
        return context;
    }

    @Override
    public int hashCode() {
        // Hashes the parsed copy, so the first call may parse the CRL and throw RuntimeException
        // if that fails.
        return getInnerCrl().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // X509CRL.equals compares the DER encodings and returns false for null or for a
        // non-X509CRL; here that already calls getEncoded, and so getInnerCrl, on this holder.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        OpenSSLCRLHolder other = (OpenSSLCRLHolder) obj;
        try {
            // A parse failure on either side gives false instead of an exception.
            return getInnerCrl().equals(other.getInnerCrl());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Converts the native CRL to DER and parses it with CertUtils; a CRLException is wrapped in
     * RuntimeException, so each delegating method below can throw it.
     */
    private X509CRL getInnerCrl() {
        if (innerCrl == null)
            try {
                innerCrl = CertUtils.loadCRL(new ByteArrayInputStream(NativeCrypto.i2d_X509_CRL(context)));
            } catch (CRLException e) {
                throw new RuntimeException("Unable to load crl", e);
            }
        return innerCrl;
    }

    /**
     * This and each following X509CRL method delegate to the parsed copy and return its values,
     * not values read from the native object.
     */
    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return getInnerCrl().getCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return getInnerCrl().getExtensionValue(oid);
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return getInnerCrl().getNonCriticalExtensionOIDs();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return getInnerCrl().hasUnsupportedCriticalExtension();
    }
    @Override
    public byte[] getEncoded() throws CRLException {
        // Returns the encoding of the parsed copy; when the holder was built from an X509CRL, that
        // is the given object's encoding.
        return getInnerCrl().getEncoded();
    }
    @Override
    public Principal getIssuerDN() {
        return getInnerCrl().getIssuerDN();
    }
    @Override
    public Date getNextUpdate() {
        return getInnerCrl().getNextUpdate();
    }
    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return getInnerCrl().getRevokedCertificate(serialNumber);
    }
    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return getInnerCrl().getRevokedCertificates();
    }
    @Override
    public String getSigAlgName() {
        return getInnerCrl().getSigAlgName();
    }
    @Override
    public String getSigAlgOID() {
        return getInnerCrl().getSigAlgOID();
    }
    @Override
    public byte[] getSigAlgParams() {
        return getInnerCrl().getSigAlgParams();
    }
    @Override
    public byte[] getSignature() {
        return getInnerCrl().getSignature();
    }
    @Override
    public byte[] getTBSCertList() throws CRLException {
        return getInnerCrl().getTBSCertList();
    }
    @Override
    public Date getThisUpdate() {
        return getInnerCrl().getThisUpdate();
    }
    @Override
    public int getVersion() {
        return getInnerCrl().getVersion();
    }
    @Override
    public void verify(PublicKey key) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        // Signature checks run on the parsed Java copy with the standard providers, not in native
        // code.
        getInnerCrl().verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        getInnerCrl().verify(key, sigProvider);
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        return getInnerCrl().isRevoked(cert);
    }

    @Override
    public String toString() {
        return getInnerCrl().toString();
    }

}
