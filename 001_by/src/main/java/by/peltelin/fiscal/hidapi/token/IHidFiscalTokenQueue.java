package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

/**
 * The token's queue of signed fiscal documents waiting for a server ticket.
 */
public interface IHidFiscalTokenQueue {

    /**
     * The number of documents waiting now; each accepted ticket lowers it.
     */
    int getDocumentsCount() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * All queued documents, oldest first.
     */
    Enumeration<ITokenDocument> getDocuments() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * At most count documents, oldest first.
     */
    List<ITokenDocument> getDocuments(int count) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Hands the ticket to the token, which checks it and drops the document it names.
     */
    void remove(ITokenDocumentTicket ticket) throws IOException, FiscalTokenException, DeviceNotConnectedException;
}
