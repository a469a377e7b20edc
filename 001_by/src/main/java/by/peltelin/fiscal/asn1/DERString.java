package by.peltelin.fiscal.asn1;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character string types of X.500 names and extensions, decoded by their tag.
 */
public class DERString
    extends ASN1Primitive
    implements ASN1String
{
    /**
     * Universal tag numbers; buildObject uses them to choose this class.
     */
    static final int UTF8 = 0x0C;
    static final int NUMERIC = 0x12;
    static final int PRINTABLE = 0x13;
    static final int T61 = 0x14;
    static final int IA5 = 0x16;
    static final int VISIBLE = 0x1A;
    static final int UNIVERSAL = 0x1C;
    static final int BMP = 0x1E;

    private final int tag;
    private final byte[] contents;

    DERString(int tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents;
    }

    public String getString() {
        // Malformed UTF-8 or UTF-16 input decodes to replacement characters rather than throwing.
        return new String(contents, charset());
    }

    /**
     * BMPString is UCS-2 and UniversalString UCS-4, both big-endian; the 7-bit types and T61String
     * are read one byte per character.
     */
    private Charset charset() {
        switch (tag) {
            case UTF8:
                return StandardCharsets.UTF_8;
            case BMP:
                return StandardCharsets.UTF_16BE;
            case UNIVERSAL:
                // There is no StandardCharsets constant for UTF-32, so it is looked up by name.
                return Charset.forName("UTF-32BE");
            default:
                // ISO-8859-1 maps every byte to one character, so no input fails to decode.
                return StandardCharsets.ISO_8859_1;
        }
    }

    void encode(ASN1OutputStream out) throws IOException {
        out.writeEncoded(tag, contents);
    }

    public String toString() {
        return getString();
    }
}
