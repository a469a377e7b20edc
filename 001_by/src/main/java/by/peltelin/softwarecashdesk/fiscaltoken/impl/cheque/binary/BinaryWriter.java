/*
 * Writes token fields to an output stream. Each method passes its value to Convert for the byte
 * encoding and writes the whole result at once. Nothing is buffered, flushed or closed here, so
 * the caller owns the stream and collects the bytes from it, as DocumentHeader does with a
 * ByteArrayOutputStream.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Writes the fixed-width big-endian fields that BinaryReader reads; the encoding is Convert's.
 */
public class BinaryWriter {

    /**
     * Currency codes take a fixed three-byte slot; the width is passed to Convert.stringToBytes
     * rather than taken from the string.
     */
    private static final int CURRENCY_LENGTH = 3;

    private final OutputStream stream;

    public BinaryWriter(OutputStream stream) {
        this.stream = stream;
    }

    public void writeByte(int value) throws IOException {
        stream.write(Convert.toByte(value));
    }

    public void writeShort(long value) throws IOException {
        stream.write(Convert.toShortBytes(value));
    }

    public void writeInt(long value) throws IOException {
        stream.write(Convert.toIntBytes(value));
    }

    public void writeSum(BigDecimal value) throws IOException {
        stream.write(Convert.sumToBytes(value));
    }

    public void writeQuantity(BigDecimal value) throws IOException {
        stream.write(Convert.quantityToBytes(value));
    }

    public void writeDate(Date date) throws IOException {
        stream.write(Convert.dateToBytes(date));
    }

    public void writeCurrency(String currency) throws IOException {
        stream.write(Convert.stringToBytes(currency, CURRENCY_LENGTH));
    }

    /**
     * Item type and id as 7 bytes of BCD.
     */
    public void writeBcd(int type, long id) throws IOException {
        stream.write(Convert.toBcd(new Convert.BcdValue(type, id)));
    }

    /**
     * length zero bytes, for reserved fields.
     */
    public void writeEmpty(int length) throws IOException {
        // A new Java array starts zeroed, so a length of zero writes nothing, and a negative
        // length throws NegativeArraySizeException before anything is written.
        stream.write(new byte[length]);
    }
}
