package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * The download of the CRL configuration or of a CRL has failed.
 */
public class DownloadCrlErrorEvent extends RevocationEvent {
    private final Exception exception;

    public DownloadCrlErrorEvent(RevocationService source, String label, Exception exception) {
        super(source, label);
        // Used for both configuration and CRL failures; the label tells which one failed.
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
