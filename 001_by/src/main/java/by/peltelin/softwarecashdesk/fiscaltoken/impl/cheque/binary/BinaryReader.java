/*
 * Decodes fixed-width big-endian fields from a byte stream in the layout Convert writes: sums as
 * five whole-unit bytes with a sign bit plus one cents byte, quantities in thousandths, six-byte
 * dates, fixed-length CP1251 strings and one-byte document types. Every read goes through next, so
 * callers must request fields in exactly the order they were written. A stream that ends early
 * fails with IOException rather than yielding partial data.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class BinaryReader {

    /**
     * Every read consumes bytes from this stream, so the order of calls is the only thing that
     * frames the fields.
     */
    public InputStream stream;

    public BinaryReader(InputStream stream) {
        this.stream = stream;
    }

    public BinaryReader(byte[] data){
        this(new ByteArrayInputStream(data));
    }

    public BigDecimal nextSum() throws IOException {
        byte[] first5bytes = next(5);

        byte[] last1byte = next(1);

        // The top bit of the first byte carries the sign and is cleared before decoding, so the
        // whole part has 39 bits; 80 00 00 00 0C 05 gives -12.05.
        boolean isNegative = (first5bytes[0] & 0x80) != 0;

        if(isNegative) {
            first5bytes[0] &= ~0x80;
        }

        long whole = Util.bytesToLong(first5bytes, 5);

        long cents = Util.bytesToLong(last1byte, 1);

        // Cents are zero-padded to two digits, so whole 12 and cents 5 give 12.05, not 12.5.
        BigDecimal sum = new BigDecimal(whole + "." + String.format("%02d", cents)).setScale(2);

        // the sign is applied to the whole value so that sums below 1 keep it
        return isNegative ? sum.negate() : sum;
    }

    /**
     * Six one-byte fields in the order month, day, year, hour, minute, second. The year byte holds
     * the last two digits, so a stored 24 becomes 2024.
     */
    public Date nextDate() throws IOException {
        int mm = (int) nextLong(1);
        int dd = (int) nextLong(1);
        int yy = (int) nextLong(1);
        int HH = (int) nextLong(1);
        int mi = (int) nextLong(1);
        int ss = (int) nextLong(1);
        Calendar cal = Calendar.getInstance();
        // clear resets every field, including milliseconds, so the result depends only on the six
        // bytes and the default time zone.
        cal.clear();
        cal.set(Calendar.YEAR, 2000 + yy);
        // Calendar months are zero-based, hence mm - 1.
        cal.set(Calendar.MONTH, mm - 1);
        cal.set(Calendar.DAY_OF_MONTH, dd);
        cal.set(Calendar.HOUR_OF_DAY, HH);
        cal.set(Calendar.MINUTE, mi);
        cal.set(Calendar.SECOND, ss);
        return cal.getTime();
    }

    public BigDecimal nextQuantity() throws IOException {
        // The stored integer counts thousandths: 00 05 DC is 1500, giving 1.500. Division by 1000
        // is exact, so no rounding mode is needed.
        return new BigDecimal(nextLong(3)).setScale(3).divide(new BigDecimal(1000));
    }

    public String nextCurrency() throws IOException {
        return nextString(3);
    }

    public String nextString(int len) throws IOException {
        try {
            return new String(next(len), "CP1251");
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);
        }
    }

    public long nextShort() throws IOException {
        return Util.bytesToLong(next(2), 2);
    }

    public long nextInt() throws IOException {
        return nextLong(4);
    }

    public long nextSize() throws IOException {
        return nextLong(1);
    }

    private long nextLong(int len) throws IOException {
        byte[] uint = next(len);
        return Util.bytesToLong(uint, len);
    }

    /**
     * Reads one byte at a time; a read returning -1 before len bytes arrive throws, and the bytes
     * already taken from the stream are lost.
     */
    public byte[] next(int len) throws IOException {
        byte[] buff = new byte[len];

        for(int i = 0; i < len; i++) {
            int b = stream.read();
            if(b == -1) {
                throw new IOException("Неожиданный конец потока");
            }
            buff[i] = (byte) b;
        }
        return buff;
    }

    public int readType() throws IOException {
        return (int) nextLong(1);
    }

    /**
     * The type byte is consumed even when it does not match.
     */
    public void readAndCheckType(int requiredType) throws IOException {
        int type = readType();
        if (type != requiredType) {
            throw new IOException("Неизвестный тип документа \"" + type + "\"");
        }
    }
}
