/*
 * Adapts a CashDoc to FiscalDocument. The id is the DocId's unique id, and the content is the
 * document body turned from Base64 text into bytes.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.util.Base64;

/**
 * A queued token document in the form the fiscal server takes.
 */
public class TokenDocumentFacade implements FiscalDocument {

    private final CashDoc cashDoc;

    public TokenDocumentFacade(CashDoc cashDoc) {
        this.cashDoc = cashDoc;
    }

    public CashDoc getCashDoc() {
        return cashDoc;
    }

    @Override
    public String getId() {
        return cashDoc.getDocId().getUniqueId();
    }

    @Override
    public byte[] getContent() {
        // The body is decoded anew on each call, so every call returns a new array. A body
        // character outside the Base64 alphabet throws IllegalArgumentException.
        return Base64.decodeBase64(cashDoc.getDocument().getBody());
    }
}
