package org.apache.harmony.xnet.provider.jsse;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

class NativeCrypto {

    /**
     * Calls made during the SSL handshake to let Java code check and supply certificates.
     */
    public static interface SSLHandshakeCallbacks {
        /**
         * Verify that the certificate chain is trusted.
         *
         * @param chain a chain of at least one X.509 certificate
         * @param authMethod authMethod for chain (for example "RSA")
         * @throws CertificateException if the certificate is not trusted
         */
        void verifyCertificateChain(byte[][] chain, String authMethod)
                throws CertificateException;

        /**
         * Called when the peer requests a client certificate.
         */
        void clientCertificateRequested(byte[] keyTypes, byte[][] asn1DerEncodedPrincipals)
                throws CertificateEncodingException, SSLException;

        /**
         * Called when SSL handshake is completed
         * openssl handle is valid only during the duration of this callback
         */
        void handshakeCompleted();
    }

}
