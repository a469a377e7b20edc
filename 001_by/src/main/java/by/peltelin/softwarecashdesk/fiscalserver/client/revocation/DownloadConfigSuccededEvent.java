package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * The CRL configuration has been downloaded and parsed.
 */
public class DownloadConfigSuccededEvent extends RevocationEvent {

    public DownloadConfigSuccededEvent(RevocationService source, String label) {
        // Here the label names the configuration download, not a single CRL.
        super(source, label);
    }
}
