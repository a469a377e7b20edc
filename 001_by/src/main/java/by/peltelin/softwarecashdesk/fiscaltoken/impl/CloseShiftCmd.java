/*
 * Closes the current shift on the token and turns the returned document into a ZReport. execute
 * serialises the closing date with BinaryWriter and passes those bytes to the token's closeShift.
 * parse then reads the reply field by field with BinaryReader, in a fixed order that must match
 * the token's layout. readCounters is static and package-visible, so other code in the package can
 * call it on a reader already positioned at the counters.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.ITokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ReportCounter;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryReader;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ReportCounterFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ZReportFacade;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class CloseShiftCmd implements TokenCmd<ZReport> {

    /**
     * The only payload of the close-shift request; it is handed to BinaryWriter.writeDate as
     * given.
     */
    private final Date date;

    public CloseShiftCmd(Date date) {
        this.date = date;
    }

    @Override
    public ZReport execute(IHidFiscalToken token) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(dataStream);
        writer.writeDate(date);
        ITokenDocument doc = token.closeShift(dataStream.toByteArray());
        byte[] document = doc.getDocument();
        // A reply without document bytes cannot be parsed, so it fails with an
        // IllegalStateException whose message carries the document id in hex, instead of reaching
        // ByteArrayInputStream with null.
        if (document == null) {
            throw new IllegalStateException("Z-отчет \"" + TokenUtil.bytesToHex(doc.getId()) + "\" не найден");
        }
        return parse(doc);
    }

    private ZReport parse(ITokenDocument doc) throws IOException {
        byte[] document = doc.getDocument();
        ByteArrayInputStream bais = new ByteArrayInputStream(document);
        BinaryReader reader = new BinaryReader(bais);

        // The first field must be document type 20; the check itself is delegated to
        // BinaryReader.readAndCheckType.
        reader.readAndCheckType(20);

        // Each read advances the stream, so the reads below must stay in this order: two ints, two
        // dates, two shorts, two ints, then the counters.
        long unp = reader.nextInt();

        long cashRegisterId = reader.nextInt();

        Date shiftOpenDate = reader.nextDate();

        Date date = reader.nextDate();

        long number = reader.nextShort();

        long salesCount = reader.nextShort();

        long firstSaleNumber = reader.nextInt();

        long lastSaleNumber = reader.nextInt();

        List<ReportCounter> counters = readCounters(reader);

        // The document id, converted to a hex string, becomes the report id.
        return new ZReportFacade(TokenUtil.bytesToHex(doc.getId()),
                cashRegisterId,
                unp,
                shiftOpenDate,
                date,
                number,

                salesCount,

                firstSaleNumber,
                lastSaleNumber,

                counters
        );
    }

    /**
     * Reads the counter blocks that end both the Z report and the X report.
     */
    static List<ReportCounter> readCounters(BinaryReader reader) throws IOException {
        // Number of counter blocks that follow; zero yields an empty list.
        long counterCount = reader.nextSize();

        List<ReportCounter> counters = new ArrayList<ReportCounter>();

        // Each block is a currency code followed by seven groups, each a short count and one sum,
        // except sales, which carry three sums: total, cashless and cash.
        for (int i = 0; i < counterCount; ++i) {
            String code = reader.nextCurrency();

            long saleCount = reader.nextShort();
            BigDecimal saleSum = reader.nextSum();
            BigDecimal saleCashlessSum = reader.nextSum();
            BigDecimal saleCashSum = reader.nextSum();

            long moneyBackCount = reader.nextShort();
            BigDecimal moneyBackSum = reader.nextSum();

            long depositCount = reader.nextShort();
            BigDecimal depositSum = reader.nextSum();

            long withdrawCount = reader.nextShort();
            BigDecimal withdrawSum = reader.nextSum();

            long cancelCount = reader.nextShort();
            BigDecimal cancelSum = reader.nextSum();

            long rollbackCount = reader.nextShort();
            BigDecimal rollbackSum = reader.nextSum();

            long correctionCount = reader.nextShort();
            BigDecimal correctionSum = reader.nextSum();

            // The arguments follow the same order as the reads above.
            counters.add(
                    new ReportCounterFacade(code,
                            saleCount, saleSum, saleCashlessSum, saleCashSum,
                            moneyBackCount, moneyBackSum,
                            depositCount, depositSum,
                            withdrawCount, withdrawSum,
                            cancelCount, cancelSum,
                            rollbackCount, rollbackSum,
                            correctionCount, correctionSum));
        }
        return counters;
    }
}
