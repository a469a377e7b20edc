/*
 * Builds a money-back cheque on a fiscal token: addHeader and setItem each encode their data and
 * send it to the token straight away, while setTotals only stores the totals until write encodes
 * them and sends them through addChequeTotals. The header and item fields change only after the
 * token has accepted the matching record, so a rejected call leaves the previous value in place.
 * Token errors become TokenException with the token's code, and a disconnected device becomes
 * UnpluggedTokenException. write returns the token's reply as a hex string.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class MoneyBackChequeWriter implements MoneyBack, ChequeWriter {

    private final IHidFiscalToken token;
    private Cheque.Header header;
    private MoneyBack.Item item;
    private MoneyBack.Totals totals;

    public MoneyBackChequeWriter(IHidFiscalToken token) {
        this.token = token;
    }

    public MoneyBack.Item getItem() {
        return item;
    }

    /**
     * Each call sends a new body record to the token, but the field keeps only the latest item.
     */
    public void setItem(MoneyBack.Item item)throws IOException, UnpluggedTokenException, TokenException {
        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);

        // The body holds the item type and id through writeBcd, then its quantity; unlike a sale
        // item, it has no sum or discount.
        writer.writeBcd(item.getInfo().getType(), item.getInfo().getId());
        writer.writeQuantity(item.getInfo().getQuantity());

        try {
            this.token.addChequeBody(out.toByteArray());
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }

        // Stored only after addChequeBody returned without an exception.
        this.item = item;
    }

    public MoneyBackChequeWriter addHeader(DocumentHeader documentHeader)throws IOException, UnpluggedTokenException, TokenException {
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

        // Reached only when the token accepted the header bytes.
        this.header = documentHeader.getHeader();
        return this;
    }

    public MoneyBack.Totals getTotals() {
        return this.totals;
    }

    /**
     * Only stores the totals; nothing reaches the token until write.
     */
    public void setTotals(MoneyBack.Totals totals) throws IOException, UnpluggedTokenException, TokenException {
        if (totals == null) {
            throw new IllegalArgumentException("totals cannot be null");
        }

        this.totals = totals;
    }

    public Cheque.Header getHeader() {
        return header;
    }

    public String write() throws IOException, UnpluggedTokenException, TokenException {
        // Totals come from setTotals, so it must have been called before write.
        TokenUtil.checkNotNull(totals, "totals");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);

        // Record order is total sum, cash sum, cashless sum, with no reserved padding; cash comes
        // before cashless here, the reverse of the sale and rollback layouts.
        writer.writeSum(totals.getSum());
        writer.writeSum(totals.getCashSum());
        writer.writeSum(totals.getCashlessSum());

        try {
            // The token's reply to the totals record is hex-encoded before it is returned.
            return TokenUtil.bytesToHex(this.token.addChequeTotals(out.toByteArray()));
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }

}
