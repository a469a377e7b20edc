package by.peltelin.softwarecashdesk.config;

/**
 * Settings of the application: the fiscal server endpoints.
 */
public interface AppConfigInterface {

    /**
     * This is the only setting exposed; the endpoints are read from the returned object.
     */
    FiscalServerConfigInterface getFiscalServerConfig();
}
