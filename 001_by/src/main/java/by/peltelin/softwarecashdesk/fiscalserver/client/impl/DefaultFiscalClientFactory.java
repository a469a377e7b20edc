/*
 * Hands out fiscal clients, revocation services, message digests and certificate stores by
 * forwarding each request to an OkHttpFiscalClientFactory. That delegate is built on the first
 * request from the stored context and an AppConfig that wraps the given FiscalClientConfig, and it
 * is reused for every later call.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

public class DefaultFiscalClientFactory implements FiscalClientFactory {

    private final Context context;

    private final FiscalClientConfig config;

    /**
     * Null until the first factory method runs, then shared by all four methods.
     */
    private FiscalClientFactory delegate;

    /**
     * Only stores its arguments, so nothing that can fail is created here.
     */
    public DefaultFiscalClientFactory(Context context, FiscalClientConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public FiscalClient createClient() {

        return getOrCreateFactory().createClient();
    }

    @Override
    public RevocationService createRevocationService() {

        return getOrCreateFactory().createRevocationService();
    }

    @Override
    public MessageDigest createMessageDigest(String algorithm) throws IllegalStateException {

        return getOrCreateFactory().createMessageDigest(algorithm);
    }

    @Override
    public CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException {

        return getOrCreateFactory().createCertificateAuthorityStore();
    }

    /**
     * If construction throws, delegate stays null, so the failure surfaces as
     * IllegalStateException and the next call tries again from scratch. Any exception type,
     * checked or unchecked, is wrapped this way.
     */
    private FiscalClientFactory getOrCreateFactory() {
        if (delegate == null) {
            try {
                delegate = new OkHttpFiscalClientFactory(context, new AppConfig(config));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return delegate;
    }
}
