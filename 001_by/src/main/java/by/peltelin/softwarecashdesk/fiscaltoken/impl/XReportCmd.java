package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ReportCounter;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryReader;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ZReportFacade;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Reads the X report of the open shift. The token's report has the Z report layout (see
 * CloseShiftCmd) without the type byte and without the close date, as it is not a document:
 * UNP, cash register id, shift open date, shift number, sales count, first and last sale
 * numbers, then the counter blocks.
 */
final class XReportCmd implements TokenCmd<XReport> {

    @Override
    public XReport execute(IHidFiscalToken token) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return parse(token.xReport());
    }

    private XReport parse(byte[] data) throws IOException {
        BinaryReader reader = new BinaryReader(data);

        // Reads must follow the token's layout exactly; reading one field out of order shifts
        // every later field.
        long unp = reader.nextInt();
        long cashRegisterId = reader.nextInt();
        Date shiftOpenDate = reader.nextDate();
        // Shift number and sales count are short fields, widened to long.
        long number = reader.nextShort();
        long salesCount = reader.nextShort();
        long firstSaleNumber = reader.nextInt();
        long lastSaleNumber = reader.nextInt();

        // The counter blocks follow the fixed header and are parsed by the same code as the Z
        // report. The facade takes cashRegisterId before unp, the reverse of the read order.
        List<ReportCounter> counters = CloseShiftCmd.readCounters(reader);

        // An X report is not a document: no id and no close date.
        return new ZReportFacade(null, cashRegisterId, unp, shiftOpenDate, null, number, salesCount,
                firstSaleNumber, lastSaleNumber, counters);
    }
}
