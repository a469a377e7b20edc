/*
 * Converts OBJECT IDENTIFIERs between dotted text and DER content octets: the public constructor
 * validates and encodes the text, fromContents decodes octets read from a stream, and each object
 * keeps both forms so encode writes the stored octets. Equality and hashing use only the text, and
 * intern shares one instance per text through a static concurrent pool.
 */
package by.peltelin.fiscal.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An OBJECT IDENTIFIER in dotted form, e.g. "2.5.4.3". Equal identifiers are equal objects.
 */
public class ASN1ObjectIdentifier
    extends ASN1Primitive
{
    private static final ConcurrentMap<String, ASN1ObjectIdentifier> pool = new ConcurrentHashMap<>();

    private static final BigInteger FORTY = BigInteger.valueOf(40);

    private final String identifier;
    private final byte[] contents;

    public ASN1ObjectIdentifier(String identifier) {
        this(identifier, toContents(identifier));
    }

    private ASN1ObjectIdentifier(String identifier, byte[] contents) {
        this.identifier = identifier;
        this.contents = contents;
    }

    /**
     * Returns the pooled instance for this identifier, adding this one if there is none.
     */
    public ASN1ObjectIdentifier intern() {
        // putIfAbsent is atomic, so when two threads intern the same text both get whichever
        // instance was stored first.
        ASN1ObjectIdentifier old = pool.putIfAbsent(identifier, this);
        return old == null ? this : old;
    }

    /**
     * The content octets are base-128 subidentifiers, high bit set on all but the last octet of
     * each; the first one holds the first two arcs as 40 * a + b, so 55 04 03 is 2.5.4.3.
     */
    static ASN1ObjectIdentifier fromContents(byte[] contents) throws IOException {
        // An empty value or a final octet with bit 8 set means the last subidentifier is cut off.
        if (contents.length == 0 || (contents[contents.length - 1] & 0x80) != 0) {
            throw new IOException("malformed object identifier");
        }
        StringBuilder sb = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean start = true;
        for (byte b : contents) {
            // 0x80 at the start of a subidentifier would only add leading zero bits, which DER
            // forbids.
            if (start && (b & 0xff) == 0x80) {
                throw new IOException("malformed object identifier: non-minimal subidentifier");
            }
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            start = (b & 0x80) == 0;
            if (start) {
                if (sb.length() == 0) {
                    // The first value splits into two arcs: below 40 is 0.x, below 80 is 1.x,
                    // otherwise 2.x with the rest unbounded, e.g. 120 gives 2.40.
                    int first = value.compareTo(FORTY) < 0 ? 0 : value.compareTo(BigInteger.valueOf(80)) < 0 ? 1 : 2;
                    sb.append(first).append('.').append(value.subtract(BigInteger.valueOf(40L * first)));
                } else {
                    sb.append('.').append(value);
                }
                value = BigInteger.ZERO;
            }
        }
        // The contents array is kept as given, not copied.
        return new ASN1ObjectIdentifier(sb.toString(), contents);
    }

    private static byte[] toContents(String identifier) {
        // Limit -1 keeps empty arcs, so "1.2." or "1..2" hand BigInteger an empty string and fail
        // as not an OID.
        String[] arcs = identifier.split("\\.", -1);
        BigInteger[] values = new BigInteger[arcs.length];
        try {
            for (int i = 0; i < arcs.length; i++) {
                values[i] = new BigInteger(arcs[i]);
                // BigInteger accepts a sign, so negative values and a leading plus are refused
                // explicitly.
                if (values[i].signum() < 0 || arcs[i].startsWith("+")) {
                    throw new NumberFormatException(arcs[i]);
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("string " + identifier + " not an OID");
        }
        // Needs at least two arcs, a first arc of 0, 1 or 2, and a second arc below 40 unless the
        // first is 2.
        if (values.length < 2 || values[0].compareTo(BigInteger.valueOf(2)) > 0
                || (values[0].intValue() < 2 && values[1].compareTo(FORTY) >= 0)) {
            throw new IllegalArgumentException("string " + identifier + " not an OID");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeSubidentifier(out, values[0].multiply(FORTY).add(values[1]));
        for (int i = 2; i < values.length; i++) {
            writeSubidentifier(out, values[i]);
        }
        return out.toByteArray();
    }

    private static void writeSubidentifier(ByteArrayOutputStream out, BigInteger value) {
        // Seven bits per octet and at least one octet, so 0 encodes as 00; e.g. 840 has 10 bits,
        // giving 2 octets 86 48.
        int groups = Math.max(1, (value.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = value.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i > 0 ? b | 0x80 : b);
        }
    }

    void encode(ASN1OutputStream out) throws IOException {
        out.writeEncoded(0x06, contents);
    }

    public boolean equals(Object o) {
        return o instanceof ASN1ObjectIdentifier && identifier.equals(((ASN1ObjectIdentifier)o).identifier);
    }

    public int hashCode() {
        return identifier.hashCode();
    }

    public String toString() {
        return identifier;
    }
}
