/*
 * Reports a ticket's acceptance flag, with an error code and message.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface FiscalDocumentTicket {
    boolean isAccepted();
    String getErrorMessage();
    int getErrorCode();
}
