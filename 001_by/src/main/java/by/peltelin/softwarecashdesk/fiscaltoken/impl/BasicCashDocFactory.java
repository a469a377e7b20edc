/*
 * Chooses the request class for a fiscal document read from the token by the document's first
 * byte, which holds its type. Each known type yields a new instance of the matching CashDoc class,
 * created without arguments, so filling it is left to the caller. An unknown type fails with
 * IllegalStateException naming the type and the document id in hex.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.cheque.rest.request.BasicCashDoc;
import by.peltelin.fiscal.cheque.rest.request.CashDocDeposit;
import by.peltelin.fiscal.cheque.rest.request.CashDocMoneyBack;
import by.peltelin.fiscal.cheque.rest.request.CashDocRollback;
import by.peltelin.fiscal.cheque.rest.request.CashDocSale;
import by.peltelin.fiscal.cheque.rest.request.CashDocWithdraw;
import by.peltelin.fiscal.cheque.rest.request.CashDocZReport;
import by.peltelin.fiscal.hidapi.token.ITokenDocument;
import by.peltelin.softwarecashdesk.util.TokenUtil;

final class BasicCashDocFactory {
    private static final int SALE_CHEQUE = 0;
    private static final int DEPOSIT_CHEQUE = 1;
    private static final int WITHDRAW_CHEQUE = 2;
    private static final int MONEYBACK_CHEQUE = 3;
    private static final int ROLLBACK_CHEQUE = 4;
    private static final int Z_REPORT = 20;

    public BasicCashDoc create(ITokenDocument fiscalTokenCashDoc) {
        // An empty document array throws ArrayIndexOutOfBoundsException here, and a null one
        // throws NullPointerException.
        int docType = fiscalTokenCashDoc.getDocument()[0];
        // Java bytes are signed, so masking keeps the type in 0..255: a stored byte 0xFF gives 255
        // rather than -1, reaches the default branch and appears as 255 in the message.
        docType &= 0xFF;
        switch (docType) {
            case SALE_CHEQUE:
                return new CashDocSale();
            case DEPOSIT_CHEQUE:
                return new CashDocDeposit();
            case WITHDRAW_CHEQUE:
                return new CashDocWithdraw();
            case MONEYBACK_CHEQUE:
                return new CashDocMoneyBack();
            case ROLLBACK_CHEQUE:
                return new CashDocRollback();
            // 20 is also the type that CloseShiftCmd expects at the start of a Z report.
            case Z_REPORT:
                return new CashDocZReport();
            default:
                throw new IllegalStateException(new StringBuilder()
                        .append("Неизвестный тип \"")
                        .append(docType)
                        .append("\" фискального документа \"")
                        .append(TokenUtil.bytesToHex(fiscalTokenCashDoc.getId())).append("\"").toString());

        }
    }

}
