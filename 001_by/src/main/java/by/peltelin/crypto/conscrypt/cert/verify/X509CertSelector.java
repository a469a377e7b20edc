package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.security.Principal;

/**
 * Finds, among public key certificates, the holder and the issuer of an attribute certificate.
 */
public class X509CertSelector {

    private X509AttributeCertificate attributeCertificate;

    public void setAttributeCertificate(X509AttributeCertificate attributeCertificate) {
        this.attributeCertificate = attributeCertificate;
    }

    /**
     * True if cert is the one the attribute certificate's holder field names.
     */
    public boolean matchAttributeCertificate(OpenSSLX509Certificate cert) {
        // Only a native result of 1 counts as a match; any other value is no match.
        boolean match = NativeCrypto.X509AT_check_holder(attributeCertificate.getContext(), cert.getContext()) == 1;
        // Both objects are touched after the call so neither context is freed while the native
        // check runs.
        attributeCertificate.dummyTouch();
        cert.dummyTouch();
        return match;
    }

    /**
     * True if cert's subject is the attribute certificate's issuer.
     */
    public boolean matchAttributeCertificateIssuer(OpenSSLX509Certificate cert) {
        Principal issuer = attributeCertificate.getIssuerDN();
        // A null issuer never matches; setAttributeCertificate must have been called first, or
        // this throws NullPointerException.
        return issuer != null && issuer.equals(cert.getSubjectX500Principal());
    }
}
