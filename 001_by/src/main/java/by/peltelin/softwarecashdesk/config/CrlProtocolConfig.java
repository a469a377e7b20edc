package by.peltelin.softwarecashdesk.config;

/**
 * A CRL whose address is given in the entry's "crlProtocol" object.
 */
public class CrlProtocolConfig extends CrlConfig {

    public CrlProtocolConfig(String url, String label) {
        // Same data as the base class; only the type records that the URL came from "crlProtocol".
        super(url, label);
    }
}
