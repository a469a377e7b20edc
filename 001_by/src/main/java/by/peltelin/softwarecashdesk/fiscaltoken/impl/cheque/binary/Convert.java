/*
 * Encodes values into the fixed-width byte layouts that BinaryReader reads back: six-byte dates,
 * sums as five whole-unit bytes with a sign bit plus a cents byte, three-byte quantities in
 * thousandths and zero-padded CP1251 strings. It also packs decimal digits two per byte (BCD),
 * turning a one-digit type and a 13-digit zero-padded id into seven bytes, and unpacks BCD back
 * into a long. Byte order and width handling come from Util.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

final class Convert {

    /**
     * Sums are truncated to cents; SUM_MODULUS splits the cent count into whole units and the
     * cents byte.
     */
    private static final int SUM_SCALE = 2;
    private static final BigInteger SUM_MODULUS = BigInteger.valueOf(100);

    private static final int QUANTITY_SCALE = 3;

    /**
     * The id is zero-padded to 13 digits, and with a one-digit type this gives the 14 digits that
     * fill seven BCD bytes.
     */
    static final int ID_VALUE_LENGTH = 13;
    static final int BCD_VALUE_LENGTH = 14;

    /**
     * Inverse of BinaryReader.nextDate: it uses the default time zone and keeps only two year
     * digits, so 2024 is stored as 24.
     */
    static byte[] dateToBytes(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int mm = cal.get(Calendar.MONTH) + 1;
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        int yy = cal.get(Calendar.YEAR) % 100;
        int HH = cal.get(Calendar.HOUR_OF_DAY);
        int mi = cal.get(Calendar.MINUTE);
        int ss = cal.get(Calendar.SECOND);
        return new byte[] {(byte) mm, (byte) dd, (byte) yy, (byte) HH, (byte) mi, (byte) ss};
    }

    /**
     * Length is checked in characters, and CP1251 writes one byte per character, so the bytes fit
     * and the rest of data stays zero; "BY" with len 3 gives 'B', 'Y', 0.
     */
    static byte[] stringToBytes(String value, int len) throws IOException, IllegalArgumentException {
        if(value == null) {
            throw new IllegalArgumentException("value can't be null");
        }

        if (value.length() > len) {
            throw new IOException("Cant't convert \"" + value + "\". Fixed length is " + (len));
        }

        byte[] data = new byte[len];
        byte[] bytes;
        bytes = value.getBytes("CP1251");
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        return data;
    }

    static byte[] quantityToBytes(BigDecimal value) throws IllegalArgumentException {
        if(value == null) {
            throw new IllegalArgumentException("value can't be null");
        }
        // Truncates to thousandths and keeps the low 24 bits: 1.2345 becomes 1234, written as 00
        // 04 D2.
        int val = value
                .setScale(QUANTITY_SCALE, RoundingMode.DOWN)
                .unscaledValue().intValue();
        return new byte[] {
                (byte) (val >>> 16),
                (byte) (val >>> 8),
                (byte) (val)
        };
    }

    static byte[] sumToBytes(BigDecimal value) throws IllegalArgumentException {
        if(value == null) {
            throw new IllegalArgumentException("value can't be null");
        }

        // The magnitude is encoded, and the sign goes into the top bit of the first byte
        // afterwards.
        boolean isNegative = value.signum() < 0;
        if(isNegative) {
            value = value.abs();
        }

        // Truncates toward zero: -12.057 becomes 1205 cents, split into whole 12 and cents 5, then
        // written as 80 00 00 00 0C 05.
        BigInteger integer = value.setScale(SUM_SCALE, RoundingMode.DOWN).unscaledValue();

        BigInteger modulus = SUM_MODULUS;
        BigInteger cents = integer.mod(modulus);
        long whole = integer.subtract(cents).divide(modulus).longValue();

        byte[] first5bytes = Util.longToBytes(whole, 5);
        byte[] last1byte = Util.longToBytes(cents.longValue(), 1);

        if(isNegative) {
            first5bytes[0] |= 0x80;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(first5bytes, 0, first5bytes.length);
        baos.write(last1byte, 0, last1byte.length);
        return baos.toByteArray();
    }

    static final byte[] toIntBytes(long x) {
        return Util.longToBytes(x, 4);
    }

    static final byte[] toShortBytes(long x) {
        return Util.longToBytes(x, 2);
    }

    static final byte[] toByte(int x) {
        return new byte[] {(byte) x};
    }

    /**
     * length counts digits. The loop walks back from the last packed byte, taking the low nibble
     * and then the high one, so {0x12, 0x34} with length 4 gives 1234; more than 18 digits could
     * overflow a long.
     */
    static long decodeBcdToLong(byte[] buf, int offset, int length) throws IndexOutOfBoundsException {
        if(length > 18) {
            throw new IndexOutOfBoundsException("Buffer too big to decode as long");
        }
        long out = 0;
        long mul = 1;
        int start = offset + (length / 2) + (length % 2) - 1;
        for(int i = start; i >= offset; --i) {
            out += (buf[i] & 0x0F) * mul;
            mul *= 10;
            out += ((buf[i] & 0xF0) >> 4) * mul;
            mul *= 10;
        }
        return out;
    }

    /**
     * Precondition: value holds only digits and buf has room for half its length, rounded up. An
     * odd count puts the first digit alone in the low nibble of buf[0], so "12345" gives 01 23 45.
     */
    static void encodeBcd(String value, byte[] buf) {
        int i = 0;
        int j = 0;
        if(value.length() % 2 == 1) {
            buf[0] = (byte) (value.charAt(0) - '0');
            i = 1;
            j = 1;
        }

        while(i < value.length()) {
            buf[j] = (byte) ((value.charAt(i) - '0') << 4 | (value.charAt(i+1) - '0'));

            i += 2;
            ++j;
        }
    }

    /**
     * Type 2 and id 42 become "20000000000042", packed as 20 00 00 00 00 00 42.
     */
    static byte[] toBcd(BcdValue bcdValue) {
        byte[] bcd = new byte[7];
        encodeBcd(toBCDString(bcdValue), bcd);
        return bcd;
    }

    private static String toBCDString(BcdValue bcdValue) {
        String v = String.valueOf(bcdValue.id);
        StringBuilder strBcdValue = new StringBuilder();

        strBcdValue.append(bcdValue.type);

        if(v.length() < ID_VALUE_LENGTH) {
            for (int i = 0; i < ID_VALUE_LENGTH - v.length(); ++i) {
                strBcdValue.append("0");
            }
        }

        strBcdValue.append(v);

        return strBcdValue.toString();
    }

    static class BcdValue {
        final int type;
        final long id;

        BcdValue(int type, long id) {
            this.type = type;
            this.id = id;
        }
    }
}
