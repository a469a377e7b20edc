package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

import java.util.Date;

/**
 * A CRL has been downloaded and stored; carries its thisUpdate date and CRL number.
 */
public class DownloadCrlSuccededEvent extends RevocationEvent {
    private final Date crlThisUpdate;
    private final long crlNumber;

    public DownloadCrlSuccededEvent(RevocationService source, String label, Date crlThisUpdate, long crlNumber) {
        super(source, label);
        // The date and the number describe the stored CRL. The Date is kept by reference, not
        // copied.
        this.crlThisUpdate = crlThisUpdate;
        this.crlNumber = crlNumber;
    }

    public Date getCrlThisUpdate() {
        return crlThisUpdate;
    }

    public long getCrlNumber() {
        return crlNumber;
    }
}
