/*
 * Builds a rollback cheque on a fiscal token: addHeader and setItem send their records to the
 * token immediately, while setTotals only keeps the totals until write encodes them and sends them
 * through addChequeTotals. Rollbacks reuse the sale totals type, so the totals record carries the
 * same three payment sums as a sale, but in a different layout. Each field is recorded only after
 * the token accepts the matching record. Token errors are rethrown as TokenException with the
 * token's code, and a lost device as UnpluggedTokenException.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class RollbackChequeWriter implements Rollback, ChequeWriter {

    /** The number of allocated bytes for reserved requisites. */
    private static final int RESERVED_LENGTH = 12;

    private final IHidFiscalToken token;
    private Cheque.Header header;
    private Rollback.Item item;
    /**
     * Sale totals type, read in write for the total, cashless, cash and other sums.
     */
    private Sale.Totals totals;

    public RollbackChequeWriter(IHidFiscalToken token) {
        this.token = token;
    }

    public Rollback.Item getItem() {
        return this.item;
    }

    public void setItem(Rollback.Item item) throws IOException, UnpluggedTokenException, TokenException {
        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }
        // The whole body record is this one parent number, written through writeInt.
        long parentNumber = item.getParentNumber();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);

        writer.writeInt(parentNumber);

        try {
            // If the token rejects the body, the exception is thrown before the item field is
            // touched.
            this.token.addChequeBody(out.toByteArray());
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }

        this.item = item;
    }

    public Sale.Totals getTotals() {
        return this.totals;
    }

    /**
     * Only stores the totals; they are encoded and sent in write.
     */
    public void setTotals(Sale.Totals totals) throws IOException, UnpluggedTokenException, TokenException {
        if (totals == null) {
            throw new IllegalArgumentException("totals cannot be null");
        }

        this.totals = totals;
    }

    public Cheque.Header getHeader() {
        return header;
    }

    /**
     * Returns this so that callers can chain the next call after the header.
     */
    public RollbackChequeWriter addHeader(DocumentHeader documentHeader) throws IOException, UnpluggedTokenException,
            TokenException {
        if (documentHeader == null) {
            throw new IllegalArgumentException("documentHeader cannot be null");
        }

        try {
            this.token.addChequeHeader(documentHeader.toByteArray());
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }

        // Updated only once the token has accepted the header bytes.
        this.header = documentHeader.getHeader();
        return this;
    }

    public String write() throws IOException, UnpluggedTokenException, TokenException {
        // setTotals must have run first, since it is the only place totals is set.
        TokenUtil.checkNotNull(totals, "totals");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);

        // Layout is sum, then RESERVED_LENGTH empty units, then cashless, cash and other sums;
        // unlike the sale record, the padding sits after the first sum and there are no subtotals.
        writer.writeSum(totals.getSum());
        writer.writeEmpty(RESERVED_LENGTH);
        writer.writeSum(totals.getCashlessSum());
        writer.writeSum(totals.getCashSum());
        writer.writeSum(totals.getOtherSum());

        try {
            // Returns the token's reply to the totals record as a hex string.
            return TokenUtil.bytesToHex(this.token.addChequeTotals(out.toByteArray()));
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }

}
