/*
 * Wraps a server ticket together with an acceptance flag that the caller decides, so isAccepted
 * does not come from the ticket itself.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket;

/**
 * The server's ticket for a submitted document.
 */
public class ClientTicketFacade implements FiscalDocumentTicket {

    private final boolean accepted;
    private final Ticket ticket;

    public ClientTicketFacade(boolean accepted, Ticket ticket) {
        this.accepted = accepted;
        this.ticket = ticket;
    }

    public Ticket getTicket() {
        return ticket;
    }

    @Override
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public String getErrorMessage() {
        // With no ticket the message is null and getErrorCode gives 0; otherwise both come
        // straight from the ticket's status.
        return ticket != null ? ticket.getStatus() : null;
    }

    @Override
    public int getErrorCode() {
        return ticket != null ? ticket.getStatusCode() : 0;
    }
}
