/*
 * Derives the fiscal server endpoint set from a single base URL in the client configuration. Each
 * of five fixed absolute paths is resolved against that base, and the results go to
 * FiscalServerConfig, which adds trailing slashes.
 */
package by.peltelin.softwarecashdesk.config;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;

import java.net.MalformedURLException;
import java.net.URL;

public class AppConfig implements AppConfigInterface {

    private static final String CUSTOM = "/proxy";
    private static final String CASH_DOC = "/cashdoc";
    private static final String EVENTS = "/events";
    private static final String GETCRL_CONFIG = "/getcrl/config";
    private static final String TIME_SYNC = "/timesync";

    private final FiscalServerConfig fiscalServerConfig;

    public AppConfig(FiscalClientConfig fiscalClientConfig) throws MalformedURLException {
        fiscalServerConfig = generateFiscalConfig(fiscalClientConfig);
    }

    @Override
    public FiscalServerConfigInterface getFiscalServerConfig() {
        return fiscalServerConfig;
    }

    private FiscalServerConfig generateFiscalConfig(FiscalClientConfig config) throws MalformedURLException {

        final URL cashDocUrl = new URL(new URL(config.getUrl()), CASH_DOC);
        final URL eventsUrl = new URL(new URL(config.getUrl()), EVENTS);
        final URL crlConfigUrl = new URL(new URL(config.getUrl()), GETCRL_CONFIG);
        final URL crlCustomUrl = new URL(new URL(config.getUrl()), CUSTOM);
        final URL timeSyncUrl = new URL(new URL(config.getUrl()), TIME_SYNC);

        return new FiscalServerConfig(cashDocUrl.toString(), eventsUrl.toString(),
                crlConfigUrl.toString(), crlCustomUrl.toString(),timeSyncUrl.toString());
    }

}
