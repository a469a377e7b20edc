/*
 * SEQUENCE type that encodes its elements under tag 0x30; getInstance parses one from a byte
 * array.
 */
package by.peltelin.fiscal.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class ASN1Sequence
    extends ASN1Constructed
{
    ASN1Sequence(List<? extends ASN1Encodable> elements) {
        super(elements);
    }

    /**
     * Parses the first object of data, which must be a SEQUENCE; anything else is an
     * IllegalArgumentException.
     */
    public static ASN1Sequence getInstance(byte[] data) {
        ASN1Primitive obj;
        try {
            // Only the first object is read and any bytes after it are ignored; empty input gives
            // null, which fails the check below.
            obj = new ASN1InputStream(new ByteArrayInputStream(data)).readObject();
        } catch (IOException e) {
            // Decoding errors are rethrown unchecked, with the IOException kept as the cause.
            throw new IllegalArgumentException("failed to construct sequence from byte[]: " + e.getMessage(), e);
        }
        if (obj instanceof ASN1Sequence) {
            return (ASN1Sequence)obj;
        }
        throw new IllegalArgumentException("byte[] does not hold a SEQUENCE");
    }

    int getTag() {
        return 0x30;
    }
}
