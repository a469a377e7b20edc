/*
 * Builds the block that opens a cheque on the token by writing a document type, a cash register id
 * and three fields of the cheque header through BinaryWriter into a fresh byte array. The fields
 * are written in the order the class comment gives. The header object is kept and handed back
 * unchanged by getHeader.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The header block sent to the token when a cheque is created. Layout: document type (1 byte),
 * cash register id (4), cheque number (4), date (6), currency (3).
 */
public final class DocumentHeader {

    private final int type;
    private final long cashRegisterId;
    private final Cheque.Header header;

    /**
     * Only the header is checked, because toByteArray reads it on every call; type and register id
     * are stored as given.
     */
    public DocumentHeader(int type, long cashRegisterId, Cheque.Header header) {
        if (header == null) {
            throw new IllegalArgumentException("header cannot be null");
        }
        this.type = type;
        this.cashRegisterId = cashRegisterId;
        this.header = header;
    }

    public Cheque.Header getHeader() {
        return header;
    }

    /**
     * The order of the writes below is the layout itself, so reordering them shifts every later
     * field. Each call starts a new stream and returns a new array.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out);
        writer.writeByte(type);
        writer.writeInt(cashRegisterId);
        writer.writeInt(header.getNumber());
        writer.writeDate(header.getDate());
        writer.writeCurrency(header.getCurrency());
        return out.toByteArray();
    }
}
