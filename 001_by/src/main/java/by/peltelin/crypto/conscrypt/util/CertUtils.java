/*
 * Static helpers that parse PKCS12 key stores, X.509 certificates and CRLs from files, byte arrays
 * or streams through the standard JCA factories. File and byte-array variants wrap their input and
 * delegate to the stream variant, so parsing logic lives in one place per type. Only file variants
 * close what they open; a stream passed in is left open for the caller. KeyStoreException and
 * CertificateException from factory lookup are rethrown unchecked where the signature does not
 * declare them.
 */
package by.peltelin.crypto.conscrypt.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class CertUtils {

    /**
     * Type name for CertificateFactory, used for both certificates and CRLs.
     */
    private static final String X_509 = "X.509";
    private static final String KEY_STORE_PKCS12 = "PKCS12";

    private static final String IS_CLOSE_ERROR_MSG = "Can not close InputStream";

    private static final String LOG_TAG = CertUtils.class.getSimpleName();

    /**
     * Private so the class only serves its static methods.
     */
    private CertUtils() {
    }

    public static KeyStore loadP12FromFile(final String fileName, final char[] password) throws
            FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        InputStream iStream = null;
        try {
            iStream = new BufferedInputStream(new FileInputStream(fileName));
            return loadP12(iStream, password);
        } finally {
            if (iStream != null) {
                try {
                    // A close failure is ignored so the caller sees the loaded store or the
                    // original load exception instead.
                    iStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static KeyStore loadP12(final byte[] p12Bytes, final char[] password) throws
            NoSuchAlgorithmException, CertificateException, IOException {
        return loadP12(new ByteArrayInputStream(p12Bytes), password);
    }

    public static KeyStore loadP12(final InputStream stream, final char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {

        try {
            // getInstance throws KeyStoreException when no installed provider supports PKCS12;
            // that is wrapped as a RuntimeException.
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_PKCS12);
            // Reads the whole stream; the password is used for the store's integrity check, and a
            // wrong one surfaces as IOException.
            keyStore.load(stream, password);

            return keyStore;
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static X509Certificate loadCertificate(final byte[] certBytes) throws CertificateException {
        return loadCertificate(new ByteArrayInputStream(certBytes));
    }

    public static X509Certificate loadCertificate(final InputStream inStream) throws CertificateException {
        final CertificateFactory cf = CertificateFactory.getInstance(X_509);
        // Parses one certificate starting at the stream's current position; malformed data raises
        // CertificateException.
        return (X509Certificate) cf.generateCertificate(inStream);
    }

    public static X509CRL loadCRLFromFile(String fileName) throws CRLException, FileNotFoundException, CRLException {
        InputStream certInput = null;
        try {
            certInput = new BufferedInputStream(new FileInputStream(fileName));
            return loadCRL(certInput);
        } finally {
            if (certInput != null) {
                try {
                    // As in loadP12FromFile, a close error is dropped so the parse result or
                    // CRLException propagates.
                    certInput.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static X509CRL loadCRL(byte[] crlBytes) throws CRLException {
        return loadCRL(new ByteArrayInputStream(crlBytes));
    }

    public static X509CRL loadCRL(final InputStream inStream) throws CRLException {
        try {
            final CertificateFactory cf = CertificateFactory.getInstance(X_509);
            // Parse errors come as CRLException and pass through; only the factory lookup's
            // CertificateException is wrapped.
            return (X509CRL) cf.generateCRL(inStream);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }
}
