/*
 * Builds the SSLSocketFactory for server connections and keeps the trust manager it created, so
 * callers can fetch it later with getTrustManager. ignoreCrl must be called before build, because
 * build reads crlMandatory when it creates the trust manager. On SDK levels below 19 a
 * NoSSLv3Factory is returned instead of a factory from the provider-backed TLS context.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;
import android.os.Build;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.android.NoSSLv3Factory;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.AvTrustManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class SSLSocketFactoryBuilder {

    private final Context context;
    /**
     * True by default; only ignoreCrl clears it, and nothing sets it back.
     */
    private boolean crlMandatory = true;
    private X509TrustManager trustManager;

    public SSLSocketFactoryBuilder(final Context context) {
        this.context = context;
    }

    public SSLSocketFactoryBuilder ignoreCrl() {
        crlMandatory = false;
        return this;
    }

    SSLSocketFactory build() throws Exception {
        // The trust manager is created before the SDK check, so getTrustManager is non-null after
        // build on both paths; before build it returns null.
        trustManager = createTrustManager(crlMandatory);
        if (Build.VERSION.SDK_INT < 19) {
            // This branch does not pass the trust manager to the returned factory.
            return new NoSSLv3Factory();
        }

        SSLContext sslContext = SSLContext.getInstance("TLS", new AvProvider());
        // No key managers are given, so no client certificate is offered; null SecureRandom lets
        // the context use its default.
        sslContext.init(null, new TrustManager[] { trustManager }, null);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        return sslSocketFactory;
    }

    private X509TrustManager createTrustManager(boolean crlMandatory) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // AvTrustManager gets a null key store.
        final KeyStore keyStore = null;
        return new AvTrustManager(context, keyStore, crlMandatory);
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
