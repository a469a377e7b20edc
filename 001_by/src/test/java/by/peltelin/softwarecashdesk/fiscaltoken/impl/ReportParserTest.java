/*
 * Builds Z and X report bytes with BinaryWriter, hands them to CloseShiftCmd and XReportCmd
 * through a dynamic-proxy token, and checks that every header field and both currency blocks are
 * read back. report writes the header and calls block once per currency. token wraps the Z bytes
 * in a document proxy that closeShift returns, and answers every other call with the X bytes. The
 * X layout is the Z one without the leading type byte and the close date.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import static org.junit.Assert.assertEquals;

import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.ITokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ReportCounter;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The Z and X report layouts as CloseShiftCmd and XReportCmd read them, two currency blocks. */
public class ReportParserTest {

    private static final Calendar OPEN = new GregorianCalendar(2024, Calendar.MARCH, 5, 8, 0, 0);
    private static final Calendar CLOSE = new GregorianCalendar(2024, Calendar.MARCH, 5, 20, 30, 0);

    /** [type 20] UNP, register id, open date, [close date], number, count, first, last, blocks. */
    private static byte[] report(boolean z) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter w = new BinaryWriter(out);
        // The type byte 20 and, below, the close date are written only for a Z report, so the X
        // bytes begin straight at the UNP.
        if (z) {
            w.writeByte(20);
        }
        w.writeInt(191234567);
        w.writeInt(310000123);
        w.writeDate(OPEN.getTime());
        if (z) {
            w.writeDate(CLOSE.getTime());
        }
        // Shift number 7, sales count 3, first and last sale numbers 10 and 12; the test expects
        // these back as the longs 7, 3, 10 and 12.
        w.writeShort(7);
        w.writeShort(3);
        w.writeInt(10);
        w.writeInt(12);
        // Block count: exactly two blocks follow, read back as counters index 0 for BYN and index
        // 1 for USD.
        w.writeByte(2);
        block(w, "BYN", 2, "30.00", 0, "0.00");
        block(w, "USD", 1, "5.00", 1, "-0.50");
        return out.toByteArray();
    }

    /** Sales count, sum, cashless (= sum), cash 0; money-back, deposit, withdrawal, annulment none; a cancellation; corrections. */
    private static void block(BinaryWriter w, String currency, int sales, String sum, int corrections, String correctionSum) throws IOException {
        w.writeCurrency(currency);
        w.writeShort(sales);
        w.writeSum(new BigDecimal(sum));
        // The cashless sum repeats the sale sum and cash is zero, so the BYN block writes 30.00
        // twice.
        w.writeSum(new BigDecimal(sum));
        w.writeSum(BigDecimal.ZERO);
        for (int i = 0; i < 3; i++) {
            w.writeShort(0);
            w.writeSum(BigDecimal.ZERO);
        }
        // This fourth pair, count 1 and 1.25, is what the USD counter must report as its cancel
        // sum.
        w.writeShort(1);
        w.writeSum(new BigDecimal("1.25"));
        w.writeShort(0);
        w.writeSum(BigDecimal.ZERO);
        w.writeShort(corrections);
        w.writeSum(new BigDecimal(correctionSum));
    }

    private static IHidFiscalToken token(byte[] z, byte[] x) {
        // The document proxy answers getId with the two bytes 0xAB 0x01, which z.getId must render
        // as "AB01". It answers getDocument with the Z bytes and returns null for anything else.
        ITokenDocument doc = (ITokenDocument) Proxy.newProxyInstance(ITokenDocument.class.getClassLoader(),
                new Class<?>[]{ITokenDocument.class}, (p, m, a) -> m.getName().equals("getId") ? new byte[]{(byte) 0xAB, 0x01}
                        : m.getName().equals("getDocument") ? z : null);
        // closeShift returns that document; every other method on the token returns the X bytes,
        // whatever arguments it is called with.
        return (IHidFiscalToken) Proxy.newProxyInstance(IHidFiscalToken.class.getClassLoader(),
                new Class<?>[]{IHidFiscalToken.class}, (p, m, a) -> m.getName().equals("closeShift") ? doc : x);
    }

    @Test
    public void zAndXReportsReadEveryBlock() throws Exception {
        IHidFiscalToken token = token(report(true), report(false));
        ZReport z = new CloseShiftCmd(CLOSE.getTime()).execute(token);
        XReport x = new XReportCmd().execute(token);

        assertEquals("AB01", z.getId());
        assertEquals(Arrays.asList(191234567L, 310000123L, 7L, 3L, 10L, 12L),
                Arrays.asList(z.getUnp(), z.getCashRegisterId(), z.getNumber(), z.getSalesCount(), z.getFirstSaleNumber(), z.getLastSaleNumber()));
        assertEquals(Arrays.asList(191234567L, 310000123L, 7L, 3L, 10L, 12L),
                Arrays.asList(x.getUnp(), x.getCashRegisterId(), x.getNumber(), x.getSalesCount(), x.getFirstSaleNumber(), x.getLastSaleNumber()));
        // the year travels as its last two digits
        assertEquals(Arrays.asList(OPEN.getTime(), CLOSE.getTime(), OPEN.getTime()),
                Arrays.asList(z.getShiftOpenDate(), z.getDate(), x.getShiftOpenDate()));
        for (java.util.List<ReportCounter> counters : Arrays.asList(z.getCounters(), x.getCounters())) {
            ReportCounter usd = counters.get(1);
            assertEquals("USD", usd.getCurrency());
            assertEquals(Arrays.asList(new BigDecimal("5.00"), new BigDecimal("1.25"), new BigDecimal("-0.50")),
                    Arrays.asList(usd.getSaleSum(), usd.getCancelSum(), usd.getCorrectionSum()));
            assertEquals(2, counters.get(0).getSaleCount());
        }
    }
}
