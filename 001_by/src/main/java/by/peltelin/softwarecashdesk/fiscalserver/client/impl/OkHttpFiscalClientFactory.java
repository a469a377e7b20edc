/*
 * Builds the fiscal-server components from an Android Context and the app config. createClient
 * sets up an OkHttp client with a fixed cipher-suite list and timeouts, then wraps it in an
 * OkHttpRepository and a Jackson marshaller for HttpFiscalClient. The other factory methods create
 * the default revocation service, certificate-authority store and message digest, all sharing the
 * same context and config.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.softwarecashdesk.config.AppConfigInterface;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.JacksonObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.OkHttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.OkHttpClient;

class OkHttpFiscalClientFactory implements FiscalClientFactory {
    private final AppConfigInterface config;
    private final Context context;

    public OkHttpFiscalClientFactory(final Context context, final AppConfigInterface config) {
        this.config = config;
        this.context = context;
    }

    @Override
    public FiscalClient createClient() {
        // Each call builds a new HTTP client, repository and marshaller; nothing is cached between
        // calls.
        try {
            DefaultHttpClient.Builder httpClientBuilder = new DefaultHttpClient.Builder();
            // The cipher suites are passed as one comma-separated string, and the timeouts as
            // plain numbers whose unit is set by DefaultHttpClient.Builder.
            OkHttpClient httpClient = httpClientBuilder.context(this.context)
                    .cipherSuites("DHT-BIGN-BELT-CTR-HBELT,DHE-BIGN-BELT-CTR-HBELT,AVSTB-BDH-GOST89")
                    .connectTimeout(20).readTimeout(30).build().getHttpClient();

            final HttpRepository repository = new OkHttpRepository(httpClient, config.getFiscalServerConfig());
            final ObjectMarshaller marshaller = new JacksonObjectMarshaller();
            return new HttpFiscalClient(repository, marshaller);

        } catch (Exception e) {
            // Any failure, including config or repository errors as well as TLS setup, is reported
            // as an unchecked IllegalStateException with the cause attached.
            throw new IllegalStateException("TLS initialization failed", e);
        }
    }

    @Override
    public RevocationService createRevocationService() {
        return new DefaultRevocationService(config, context);
    }

    @Override
    public MessageDigest createMessageDigest(String algorithm) throws IllegalStateException {
        try {
            // An unsupported algorithm name or a missing provider ends up as
            // IllegalStateException, so callers get no checked exception.
            return new MessageDigestIntImpl(algorithm, context);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException("MessageDigest initialization failed", e);
        }
    }

    @Override
    public CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException {
        return new DefaultCertificateAuthorityStore(context);
    }
}
