package by.peltelin.crypto.conscrypt;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Gives any X509Certificate a native context, so it can be passed to the native verifier.
 */
public class OpenSSLX509CertificateHolder extends OpenSSLX509Certificate {

    /**
     * The certificate is re-read natively from its encoding and also kept as the Java view.
     */
    public OpenSSLX509CertificateHolder(X509Certificate cert) throws CertificateEncodingException {
        // parse runs before the superclass constructor, so an unparseable encoding throws before
        // any finalizer is registered.
        super(parse(cert.getEncoded()), true);
        setInnerCert(cert);
    }

    /**
     * With shouldBeFreeded false the context stays owned by whoever handed it out, e.g. a PKCS#7.
     */
    public OpenSSLX509CertificateHolder(long ctx, boolean shouldBeFreeded) {
        super(ctx, shouldBeFreeded);
    }

    public static OpenSSLX509CertificateHolder getCertificateHolder(X509Certificate cert)
            throws CertificateEncodingException {
        // Only holders are returned as is; a plain OpenSSLX509Certificate is still re-parsed into
        // a new holder.
        if (cert instanceof OpenSSLX509CertificateHolder) {
            return (OpenSSLX509CertificateHolder) cert;
        }
        return new OpenSSLX509CertificateHolder(cert);
    }
}
