package by.peltelin.fiscal.asn1;

import java.io.IOException;

/**
 * Any object this subset does not model (INTEGER, BIT STRING, times, tagged objects...), kept as
 * its identifier and content octets so it re-encodes unchanged.
 */
public class DERUnknownTag
    extends ASN1Primitive
{
    private final byte[] identifier;
    private final byte[] contents;

    DERUnknownTag(byte[] identifier, byte[] contents) {
        this.identifier = identifier;
        this.contents = contents;
    }

    /**
     * The first identifier octet, e.g. 0xA0 for a constructed [0].
     */
    public int getTag() {
        // Only the first identifier octet is returned. For tag numbers 31 and up it holds just the
        // class, the constructed bit and 0x1F.
        return identifier[0] & 0xff;
    }

    void encode(ASN1OutputStream out) throws IOException {
        out.writeEncoded(identifier, contents);
    }

    /**
     * A value that is not a string is written as '#' and the hex of its encoding, as X.500 names
     * do in string form (RFC 4514).
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("#");
        try {
            for (byte b : getEncoded()) {
                // High nibble first, in lowercase digits, so the byte 0xA0 becomes "a0".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
        } catch (IOException e) {
            // If encoding fails, the superclass text is returned instead of a partial hex string.
            return super.toString();
        }
        return sb.toString();
    }
}
