package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

import java.util.EventObject;

/**
 * Event of the revocation service about one download; the label names the configuration or
 * the CRL it concerns.
 */
public class RevocationEvent extends EventObject {
    private final String label;

    public RevocationEvent(RevocationService source, String label) {
        // The service is the event source, so a subscriber can tell several services apart.
        super(source);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
