package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The cheque fields as the token takes them (Convert through BinaryWriter), and read back. */
public class ChequeLayoutTest {

    private interface Field {
        void write(BinaryWriter w) throws IOException;
    }

    private static byte[] bytes(Field f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        f.write(new BinaryWriter(out));
        return out.toByteArray();
    }

    /**
     * Two hex digits per byte; an odd trailing digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void fieldLayouts() throws IOException {
        // sums: 5 bytes of whole units with the sign in the top bit, 1 byte of cents, truncated
        assertArrayEquals(hex("80000000" + "0C05"), bytes(w -> w.writeSum(new BigDecimal("-12.05"))));
        // 1234567 is 0x12D687 in the five whole-unit bytes, and 89 cents is 0x59.
        assertArrayEquals(hex("000012D687" + "59"), bytes(w -> w.writeSum(new BigDecimal("1234567.89"))));
        // 0.999 becomes 99 cents (0x63), so it is truncated and not rounded up to 1.00.
        assertArrayEquals(hex("000000000063"), bytes(w -> w.writeSum(new BigDecimal("0.999"))));
        // quantity: 3 bytes of thousandths
        assertArrayEquals(hex("0005DC"), bytes(w -> w.writeQuantity(new BigDecimal("1.5"))));
        // item: type digit and 13-digit id in BCD
        assertArrayEquals(hex("21234567890123"), bytes(w -> w.writeBcd(2, 1234567890123L)));
        // Type 0 and id 1: the id is padded with leading zero digits to 13.
        assertArrayEquals(hex("00000000000001"), bytes(w -> w.writeBcd(0, 1)));
        // date: MM DD YY hh mm ss; currency: 3 bytes CP1251
        Calendar date = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 15, 30);
        // 10:15:30 on 5 March 2024 becomes 03 05 18 0A 0F 1E, each part a plain binary byte (year
        // 24 is 0x18), not BCD.
        assertArrayEquals(hex("030518" + "0A0F1E"), bytes(w -> w.writeDate(date.getTime())));
        assertArrayEquals(hex("42594E"), bytes(w -> w.writeCurrency("BYN")));
    }

    @Test
    public void readerTakesBackNegativeSumsBelowOne() throws IOException {
        byte[] sum = bytes(w -> w.writeSum(new BigDecimal("-0.05")));
        // The whole part is 0 and so carries no sign of its own; the sign comes from the top bit
        // alone.
        assertEquals(new BigDecimal("-0.05"), new BinaryReader(sum).nextSum());
    }
}
