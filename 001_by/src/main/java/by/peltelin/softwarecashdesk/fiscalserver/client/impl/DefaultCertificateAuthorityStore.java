/*
 * Checks a DER-encoded certificate against AvTrustManager with revocation lists required, after
 * making sure the AvProvider security provider is installed. verifyCertificate rejects null input,
 * installs the provider and calls doVerifyCertificate. That method parses the bytes into a
 * one-element chain and runs the trust manager's client check with auth type "BIGN". Failures come
 * back as CertificateVerificationException: a CertValidityException keeps its own code, an
 * existing CertificateVerificationException passes through, and parsing, algorithm, key store and
 * I/O errors all get code -10.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.AvTrustManager;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertValidityException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DefaultCertificateAuthorityStore implements CertificateAuthorityStore {

    private final Context context;

    public DefaultCertificateAuthorityStore(Context context) {
        this.context = context;
    }

    @Override
    public void verifyCertificate(byte[] certificate) throws IllegalArgumentException, IllegalStateException, CertificateVerificationException {
        // Checked before anything else, so a null argument fails with IllegalArgumentException and
        // never touches the provider list.
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }

        // Runs on every call, but the provider is only added the first time, so later calls cost
        // just a lookup.
        insertProvider();

        try {
            doVerifyCertificate(certificate);
        } catch (CertValidityException e) {
            throw new CertificateVerificationException(e.getCode(), e);
        } catch (CertificateVerificationException e) {
            throw e;
        } catch (CertificateException e) {
            throw new CertificateVerificationException(-10, e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateVerificationException(-10, "Неподдерживаемый алгоритм", e);
        } catch (KeyStoreException e) {
            throw new CertificateVerificationException(-10, "Ошибка хранилища сертификатов", e);
        } catch (IOException e) {
            throw new CertificateVerificationException(-10, "Ошибка ввода/вывода", e);
        }
    }

    /**
     * The chain holds only the given certificate. checkClientTrusted returns normally on success
     * and throws on any failure, so there is no result to return.
     */
    private void doVerifyCertificate(byte[] certificate)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        X509TrustManager trustManager = createTrustManager(true);
        X509Certificate[] chain = new X509Certificate[] {OpenSSLX509Certificate.fromX509Der(certificate)};
        String authType = "BIGN";

        trustManager.checkClientTrusted(chain, authType);
    }

    /**
     * The key store passed to AvTrustManager is always null here, and this class only ever passes
     * true for crlMandatory.
     */
    private X509TrustManager createTrustManager(boolean crlMandatory)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

        KeyStore keyStore = null;

        return new AvTrustManager(context, keyStore, crlMandatory);
    }

    private void insertProvider() {

        // Position 1 gives the provider the highest JCA preference, and the name check keeps it
        // from being inserted a second time.
        if (Security.getProvider("AvAndroidProvider") == null) {
            Security.insertProviderAt(new AvProvider(), 1);
        }
    }
}
