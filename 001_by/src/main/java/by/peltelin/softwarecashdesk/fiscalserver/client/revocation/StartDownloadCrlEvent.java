package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * A download of the CRL configuration or of a CRL has started.
 */
public class StartDownloadCrlEvent extends RevocationEvent {

    public StartDownloadCrlEvent(RevocationService source, String label) {
        // Also sent for the configuration, not only for CRLs; the label tells which.
        super(source, label);
    }
}
