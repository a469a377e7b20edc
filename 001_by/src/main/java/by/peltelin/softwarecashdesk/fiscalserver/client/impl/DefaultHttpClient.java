/*
 * Builds an OkHttpClient for TLS connections that use the AvProvider stack and a socket factory
 * from SSLSocketFactoryBuilder. Builder collects the context, CRL flag, cipher suite list and
 * timeouts. build() installs the provider, creates the socket factory and its trust manager,
 * limits connections to one TLS spec and turns off redirects. The resulting wrapper keeps the
 * socket factory and trust manager next to the client, but only the client has a getter.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.crypto.conscrypt.AvProvider;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class DefaultHttpClient {

    private X509TrustManager trustManager;
    private SSLSocketFactory sslSocketFactory;
    private OkHttpClient httpClient;

    protected DefaultHttpClient(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager, OkHttpClient httpClient) {
        this.sslSocketFactory = sslSocketFactory;
        this.trustManager = trustManager;
        this.httpClient = httpClient;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static class Builder {

        private Context context;
        /**
         * Starts false, and ignoreCrl() can only turn it on, so a builder cannot switch CRL
         * checking back on.
         */
        private boolean ignoreCrl = false;
        /**
         * Both timeouts are in seconds: 30 and 60 unless overridden.
         */
        private int connectTimeout = 30;
        private int readTimeout = 60;
        /**
         * Comma-separated. build() splits on "," without trimming, so "A, B" yields " B" as the
         * second suite name.
         */
        private String cipherSuites = "DHT-BIGN-BELT-CTR-HBELT,DHE-BIGN-BELT-CTR-HBELT,AVSTB-BDH-GOST89";

        public Builder() {
        }

        /**
         * Passed straight to SSLSocketFactoryBuilder in build() and not checked for null here.
         */
        public Builder context(Context context) {
            this.context = context;

            return this;
        }

        public Builder ignoreCrl() {
            this.ignoreCrl = true;

            return this;
        }

        public Builder cipherSuites(String cipherSuites) {
            this.cipherSuites = cipherSuites;

            return this;
        }

        public Builder connectTimeout(int connectTimeout) {

            this.connectTimeout = connectTimeout;

            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;

            return this;
        }

        public DefaultHttpClient build() throws Exception {
            insertProvider();
            SSLSocketFactoryBuilder sslSocketFactoryBuilder = new SSLSocketFactoryBuilder(context);

            if (ignoreCrl) {
                sslSocketFactoryBuilder.ignoreCrl();
            }
            SSLSocketFactory sslSocketFactory = sslSocketFactoryBuilder.build();
            // The trust manager is read from the same builder after build(), so OkHttp is given
            // the trust manager that belongs to this socket factory.
            X509TrustManager trustManager = sslSocketFactoryBuilder.getTrustManager();
            List<ConnectionSpec> specList = new ArrayList<>();
            String[] cipherSuiteNames = cipherSuites.split(",");

            // This is the only ConnectionSpec, so OkHttp rejects plain http URLs. The MODERN_TLS
            // defaults are overridden to allow only TLS 1.0 to 1.2 and the configured suites.
            specList.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_0, TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                    .cipherSuites(cipherSuiteNames)
                    .build());

            // With redirects off, a 3xx response reaches the caller as is instead of being
            // followed.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .connectionSpecs(specList)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();

            return new DefaultHttpClient(sslSocketFactory, trustManager, httpClient);
        }

        private void insertProvider() {

            // The same check as in DefaultCertificateAuthorityStore: insert at top priority only
            // when no provider named "AvAndroidProvider" is registered.
            if (Security.getProvider("AvAndroidProvider") == null) {
                Security.insertProviderAt(new AvProvider(), 1);
            }
        }
    }
}
