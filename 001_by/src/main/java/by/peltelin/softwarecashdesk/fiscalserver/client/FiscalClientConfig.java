package by.peltelin.softwarecashdesk.fiscalserver.client;

/**
 * Settings of the fiscal client: the base URL of the fiscal server.
 */
public class FiscalClientConfig {
    private final String url;

    public FiscalClientConfig(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("url is empty");
        }
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
