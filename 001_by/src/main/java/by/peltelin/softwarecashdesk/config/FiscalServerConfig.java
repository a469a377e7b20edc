/*
 * Holds the five fiscal server endpoint URLs as immutable strings. Each one is normalised at
 * construction to end with "/", and a null value is kept as null.
 */
package by.peltelin.softwarecashdesk.config;

public class FiscalServerConfig implements FiscalServerConfigInterface {
    private final String cashDocUrl;
    private final String eventsUrl;
    private final String crlConfigUrl;
    private final String customUrl;
    private final String timeSyncUrl;

    public FiscalServerConfig(final String cashDocUrl,
                              final String eventsUrl,
                              final String crlConfigUrl,
                              final String customUrl,
                              final String timeSyncUrl) {
        this.cashDocUrl = fixUrlEnding(cashDocUrl);
        this.eventsUrl = fixUrlEnding(eventsUrl);
        this.crlConfigUrl = fixUrlEnding(crlConfigUrl);
        this.customUrl = fixUrlEnding(customUrl);
        this.timeSyncUrl = fixUrlEnding(timeSyncUrl);
    }

    @Override
    public String getCustomUrl() {
        return customUrl;
    }

    @Override
    public String getCashDocUrl() {
        return cashDocUrl;
    }

    @Override
    public String getEventsUrl() {
        return eventsUrl;
    }

    @Override
    public String getCrlConfigUrl() {
        return crlConfigUrl;
    }

    @Override
    public String getTimeSyncUrl() {
        return timeSyncUrl;
    }

    private String fixUrlEnding(String url) {
        return url == null || url.endsWith("/") ? url : (url + "/");
    }
}
