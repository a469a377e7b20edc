package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ReportCounter;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryReader;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ReportCounterFacade;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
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

        long unp = reader.nextInt();
        long cashRegisterId = reader.nextInt();
        Date shiftOpenDate = reader.nextDate();
        long number = reader.nextShort();
        long salesCount = reader.nextShort();
        long firstSaleNumber = reader.nextInt();
        long lastSaleNumber = reader.nextInt();

        long counterCount = reader.nextSize();
        List<ReportCounter> counters = new ArrayList<ReportCounter>();
        // Same counter block as in the Z report.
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

        return new Report(unp, cashRegisterId, shiftOpenDate, number, salesCount, firstSaleNumber, lastSaleNumber, counters);
    }

    private static final class Report implements XReport {
        private final long unp;
        private final long cashRegisterId;
        private final Date shiftOpenDate;
        private final long number;
        private final long salesCount;
        private final long firstSaleNumber;
        private final long lastSaleNumber;
        private final List<ReportCounter> counters;

        Report(long unp, long cashRegisterId, Date shiftOpenDate, long number, long salesCount,
               long firstSaleNumber, long lastSaleNumber, List<ReportCounter> counters) {
            this.unp = unp;
            this.cashRegisterId = cashRegisterId;
            this.shiftOpenDate = shiftOpenDate;
            this.number = number;
            this.salesCount = salesCount;
            this.firstSaleNumber = firstSaleNumber;
            this.lastSaleNumber = lastSaleNumber;
            this.counters = counters;
        }

        @Override
        public long getUnp() {
            return unp;
        }

        @Override
        public long getCashRegisterId() {
            return cashRegisterId;
        }

        @Override
        public Date getShiftOpenDate() {
            return shiftOpenDate;
        }

        @Override
        public long getNumber() {
            return number;
        }

        @Override
        public long getSalesCount() {
            return salesCount;
        }

        @Override
        public long getFirstSaleNumber() {
            return firstSaleNumber;
        }

        @Override
        public long getLastSaleNumber() {
            return lastSaleNumber;
        }

        @Override
        public List<ReportCounter> getCounters() {
            return counters;
        }
    }
}
