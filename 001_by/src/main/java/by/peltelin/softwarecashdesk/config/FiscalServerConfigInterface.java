/*
 * Read-only access to the five fiscal server endpoint URLs.
 */
package by.peltelin.softwarecashdesk.config;

public interface FiscalServerConfigInterface {

    String getCashDocUrl();

    String getCrlConfigUrl();

    String getCustomUrl();

    String getEventsUrl();

    String getTimeSyncUrl();

}
