/*
 * Decodes DER from a stream into ASN1Primitive objects: readObject reads the identifier, the
 * definite length and the content octets, then buildObject picks a type from a single-octet tag,
 * parsing SEQUENCE and SET contents recursively through a fresh stream over their bytes. Every
 * content length is checked against a bound fixed when the stream is built.
 */
package by.peltelin.fiscal.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER objects one at a time. Indefinite lengths (BER) are refused.
 */
public class ASN1InputStream
    extends FilterInputStream
{
    /**
     * Upper bound for any content length, set once from the bytes an in-memory stream held when
     * wrapped and otherwise effectively unbounded.
     */
    private final int limit;

    public ASN1InputStream(InputStream is) {
        super(is);
        // For an in-memory stream no length may exceed what is left, which stops a corrupt length
        // from allocating a huge buffer.
        this.limit = (is instanceof ByteArrayInputStream) ? ((ByteArrayInputStream)is).available() : Integer.MAX_VALUE;
    }

    /**
     * Returns null at the end of the stream.
     */
    public ASN1Primitive readObject() throws IOException {
        int first = read();
        if (first < 0) {
            return null;
        }
        byte[] identifier = readIdentifier(first);
        int length = readLength();
        if (length > limit) {
            throw new EOFException("corrupted stream - out of bounds length found: " + length);
        }
        byte[] contents = new byte[length];
        int off = 0;
        // A single read may return fewer bytes than asked, so this loops until the contents are
        // full; a zero length reads nothing and gives an empty array.
        while (off < length) {
            int n = read(contents, off, length - off);
            if (n < 0) {
                throw new EOFException("DEF length " + length + " object truncated by " + (length - off));
            }
            off += n;
        }
        return buildObject(identifier, contents);
    }

    private byte[] readIdentifier(int first) throws IOException {
        // Low five bits below 0x1f are the whole tag number in one octet.
        if ((first & 0x1f) != 0x1f) {
            return new byte[] {(byte)first};
        }
        // High tag number form: base-128 tag octets follow, the last one with bit 8 clear.
        ByteArrayOutputStream id = new ByteArrayOutputStream();
        id.write(first);
        int b;
        do {
            b = read();
            if (b < 0) {
                throw new EOFException("EOF found inside tag value.");
            }
            id.write(b);
        } while ((b & 0x80) != 0);
        return id.toByteArray();
    }

    private int readLength() throws IOException {
        int length = read();
        if (length < 0) {
            throw new EOFException("EOF found when length expected");
        }
        if (length == 0x80) {
            throw new IOException("indefinite-length encoding not supported");
        }
        // Long form: the low seven bits count the length octets, e.g. 82 01 2C gives size 2 and
        // length 0x012C = 300.
        if (length > 0x7f) {
            int size = length & 0x7f;
            if (size > 4) {
                throw new IOException("DER length more than 4 bytes: " + size);
            }
            length = 0;
            for (int i = 0; i < size; i++) {
                int next = read();
                if (next < 0) {
                    throw new EOFException("EOF found reading length");
                }
                length = (length << 8) | next;
            }
            // Four octets with the top bit set overflow int to a negative value, e.g. 84 80 00 00
            // 00, and that is rejected here before any buffer is allocated.
            if (length < 0) {
                throw new IOException("corrupted stream - negative length found");
            }
        }
        return length;
    }

    private static ASN1Primitive buildObject(byte[] identifier, byte[] contents) throws IOException {
        // Only single-octet identifiers map to known types; identifier[0] is a signed byte, so
        // tags from 0x80 up, such as context-specific 0xA0, never match and become DERUnknownTag
        // like multi-octet tags.
        if (identifier.length == 1) {
            switch (identifier[0]) {
                case 0x30:
                    return new ASN1Sequence(readAll(contents));
                case 0x31:
                    return new ASN1Set(readAll(contents));
                case 0x04:
                    return new DEROctetString(contents);
                case 0x06:
                    return ASN1ObjectIdentifier.fromContents(contents);
                case DERString.UTF8:
                case DERString.NUMERIC:
                case DERString.PRINTABLE:
                case DERString.T61:
                case DERString.IA5:
                case DERString.VISIBLE:
                case DERString.UNIVERSAL:
                case DERString.BMP:
                    return new DERString(identifier[0], contents);
                default:
                    break;
            }
        }
        return new DERUnknownTag(identifier, contents);
    }

    /**
     * Reads objects from the contents until end of stream; an element cut short throws
     * EOFException, so a malformed child fails the whole parent.
     */
    private static List<ASN1Primitive> readAll(byte[] contents) throws IOException {
        List<ASN1Primitive> elements = new ArrayList<>();
        ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(contents));
        ASN1Primitive obj;
        while ((obj = in.readObject()) != null) {
            elements.add(obj);
        }
        return elements;
    }
}
