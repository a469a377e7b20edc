package by.peltelin.crypto.conscrypt;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The provider's X.509 factory: the platform factory reads the input (DER, PEM or PKCS#7), and
 * every certificate and CRL it yields is handed to the native library, so the results carry native
 * contexts.
 */
public class OpenSSLX509CertificateFactory extends CertificateFactorySpi {

    public static class ParsingException extends Exception {
        private static final long serialVersionUID = 8390802697728301325L;

        public ParsingException(Exception cause) {
            super(cause);
        }
    }

    /**
     * The first X.509 factory of another provider. AvProvider may sit first in the provider list,
     * so asking for "X.509" without a provider could come back here.
     */
    static CertificateFactory getPlatformFactory() throws CertificateException {
        // Providers come back in preference order, so this picks the most preferred provider other
        // than AvProvider.
        Provider[] providers = Security.getProviders("CertificateFactory.X.509");
        // getProviders returns null, not an empty array, when no provider matches.
        if (providers != null) {
            for (Provider p : providers) {
                if (!(p instanceof AvProvider)) {
                    return CertificateFactory.getInstance("X.509", p);
                }
            }
        }
        throw new CertificateException("No platform X.509 certificate factory");
    }

    @Override
    public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
        return toNative((X509Certificate) getPlatformFactory().generateCertificate(inStream));
    }

    @Override
    public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
            throws CertificateException {
        List<Certificate> result = new ArrayList<>();
        // Input order is kept; one failing certificate fails the whole call and nothing partial is
        // returned.
        for (Certificate cert : getPlatformFactory().generateCertificates(inStream)) {
            result.add(toNative((X509Certificate) cert));
        }
        return result;
    }

    @Override
    public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
        try {
            return OpenSSLX509CRL.fromX509CRL((X509CRL) getPlatformFactory().generateCRL(inStream));
        } catch (CertificateException e) {
            // Only getPlatformFactory throws CertificateException here; it is rewrapped because
            // this method may throw only CRLException.
            throw new CRLException(e.getMessage(), e);
        }
    }

    @Override
    public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
        List<CRL> result = new ArrayList<>();
        try {
            for (CRL crl : getPlatformFactory().generateCRLs(inStream)) {
                result.add(OpenSSLX509CRL.fromX509CRL((X509CRL) crl));
            }
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * The path keeps the given certificates as they are, in order.
     */
    @Override
    public CertPath engineGenerateCertPath(List<? extends Certificate> certificates) throws CertificateException {
        // The certificates are not converted to native ones here.
        return getPlatformFactory().generateCertPath(certificates);
    }

    private static OpenSSLX509Certificate toNative(X509Certificate cert) throws CertificateException {
        // A native certificate is returned as is, without a second parse.
        if (cert instanceof OpenSSLX509Certificate) {
            return (OpenSSLX509Certificate) cert;
        }
        OpenSSLX509Certificate result = OpenSSLX509Certificate.fromX509Der(cert.getEncoded());
        // The platform object becomes the Java view, so getInnerCert does not parse again.
        result.setInnerCert(cert);
        return result;
    }
}
