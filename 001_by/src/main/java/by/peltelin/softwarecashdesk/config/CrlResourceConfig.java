package by.peltelin.softwarecashdesk.config;

/**
 * A CRL whose address is given directly in the entry's "url".
 */
public class CrlResourceConfig extends CrlConfig {

    public CrlResourceConfig(String url, String label) {
        // Differs from CrlProtocolConfig only in type; here the URL was given directly.
        super(url, label);
    }
}
