package by.peltelin.softwarecashdesk.fiscalserver.client;

/**
 * Settings of the fiscal client: the base URL of the fiscal server.
 */
public class FiscalClientConfig {
    private final String url;

    public FiscalClientConfig(String url) {
        // This is the base URL; request paths are resolved against it.
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
