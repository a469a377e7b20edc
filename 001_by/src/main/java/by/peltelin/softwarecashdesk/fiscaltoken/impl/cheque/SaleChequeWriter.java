/*
 * Builds a sale cheque on a fiscal token: addHeader and each addItem call encode a record and send
 * it to the token immediately, while setSubTotals and setTotals only keep their values until write
 * combines them into one totals record for addChequeTotals. Accepted items are collected in order
 * and exposed read-only. Header and items are recorded only after the token accepts them, so a
 * rejected call changes no state. Token errors are rethrown as TokenException with the token's
 * code, and a disconnected device as UnpluggedTokenException. write needs both subtotals and
 * totals and returns the token's reply as hex.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SaleChequeWriter implements Sale, ChequeWriter {

    /**
     * Padding count passed to writeEmpty; it is 6 here rather than 12, and it is written at the
     * end of the totals record instead of after the first sum.
     */
    private static final int RESERVED_LENGTH = 6;

    private final IHidFiscalToken token;
    private Cheque.Header header;
    private Sale.Totals totals;
    private Sale.SubTotals subTotals;
    /**
     * Holds only the items the token has accepted, in the order they were sent.
     */
    private List<Sale.Item> items = new ArrayList<Sale.Item>();

    public SaleChequeWriter(IHidFiscalToken token) {
        this.token = token;
    }

    public Cheque.Header getHeader() {
        return header;
    }

    public SaleChequeWriter addHeader(DocumentHeader documentHeader) throws IOException, UnpluggedTokenException,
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

        // Set only after addChequeHeader returned normally.
        this.header = documentHeader.getHeader();
        return this;
    }

    public Sale.Totals getTotals() {
        return this.totals;
    }

    /**
     * Only stores the totals; encoding happens in write.
     */
    public void setTotals(Sale.Totals totals) throws IOException, UnpluggedTokenException, TokenException {
        if (totals == null) {
            throw new IllegalArgumentException("totals cannot be null");
        }

        this.totals = totals;
    }

    public Sale.SubTotals getSubTotals() {
        return this.subTotals;
    }

    /**
     * Stored only; the subtotals are encoded together with the totals in write.
     */
    public void setSubTotals(Sale.SubTotals subTotals) throws IOException, UnpluggedTokenException {
        if (subTotals == null) {
            throw new IllegalArgumentException("subTotals cannot be null");
        }

        this.subTotals = subTotals;
    }

    public List<Sale.Item> getItems() {
        // Read-only view backed by the live list, so later addItem calls show through it.
        return Collections.unmodifiableList(items);
    }

    public void addItem(Sale.Item item) throws IOException, UnpluggedTokenException, TokenException {
        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);

        // Each item record is type and id through writeBcd, then quantity, sum and discount, and
        // is sent as its own body record.
        writer.writeBcd(item.getInfo().getType(), item.getInfo().getId());
        writer.writeQuantity(item.getInfo().getQuantity());
        writer.writeSum(item.getSum());
        writer.writeSum(item.getDiscount());

        try {
            this.token.addChequeBody(out.toByteArray());
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }

        // Appended only after the token accepted the body, so a failed item is not listed.
        items.add(item);
    }

    public String write() throws IOException, UnpluggedTokenException, TokenException {
        // Both values feed the single totals record, so setSubTotals and setTotals must both have
        // run.
        TokenUtil.checkNotNull(subTotals, "subTotals");
        TokenUtil.checkNotNull(totals, "totals");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);

        // Record order is subtotal sum and discount, then total sum, cashless, cash and other
        // sums, then the reserved padding.
        writer.writeSum(subTotals.getSum());
        writer.writeSum(subTotals.getDiscount());
        writer.writeSum(totals.getSum());
        writer.writeSum(totals.getCashlessSum());
        writer.writeSum(totals.getCashSum());
        writer.writeSum(totals.getOtherSum());
        writer.writeEmpty(RESERVED_LENGTH);

        try {
            // The token's reply is hex-encoded and returned to the caller.
            return TokenUtil.bytesToHex(this.token.addChequeTotals(out.toByteArray()));
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }

    }

}
