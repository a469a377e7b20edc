/*
 * Builds a deposit cheque on a fiscal token in two stages: addHeader encodes the document header
 * and sends it to the token at once, while setTotals only keeps the totals in memory until write
 * encodes them and passes them to addChequeTotals. Failures from the HID layer are rethrown as
 * TokenException, which keeps the token's error code, or as UnpluggedTokenException when the
 * device is not connected. The header field is updated only after the token has accepted the
 * header, so a failed call leaves getHeader unchanged.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class DepositChequeWriter implements Deposit, ChequeWriter {

    /**
     * Count passed to writeEmpty so that the totals record is padded right after the sum.
     */
    private static final int RESERVED_LENGTH = 12;

    private final IHidFiscalToken token;
    private Cheque.Header header;
    private Deposit.Totals totals;

    public DepositChequeWriter(IHidFiscalToken token) {
        this.token = token;
    }

    public Deposit.Totals getTotals() {
        return this.totals;
    }

    public void setTotals(Deposit.Totals totals) throws IOException, UnpluggedTokenException, TokenException {
        if (totals == null) {
            throw new IllegalArgumentException("totals cannot be null");
        }

        this.totals = totals;
    }

    public Cheque.Header getHeader() {
        return header;
    }

    /**
     * Returns this so that the header call can be chained with the next step.
     */
    public DepositChequeWriter addHeader(DocumentHeader documentHeader) throws IOException, UnpluggedTokenException, TokenException {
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

        // Reached only if addChequeHeader returned normally.
        this.header = documentHeader.getHeader();
        return this;
    }

    public String write() throws IOException, UnpluggedTokenException, TokenException {
        // Totals come only from setTotals, so setTotals has to be called before write.
        TokenUtil.checkNotNull(totals, "totals");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);

        // The deposit totals record holds just the sum followed by the reserved padding.
        writer.writeSum(totals.getSum());
        writer.writeEmpty(RESERVED_LENGTH);

        try {
            // The token's reply to the totals record is returned as a hex string rather than as
            // raw bytes.
            return TokenUtil.bytesToHex(this.token.addChequeTotals(out.toByteArray()));
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }

}
