package by.peltelin.fiscal.hidapi.token;

/**
 * The server's ticket for a queued document: the ticket body and the server's signature over it.
 */
public interface ITokenDocumentTicket {

    byte[] getRequest();

    /**
     * The signature covers the bytes that getRequest returns, unchanged.
     */
    byte[] getSign();
}
