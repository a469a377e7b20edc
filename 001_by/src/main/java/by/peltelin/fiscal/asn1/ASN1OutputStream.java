/*
 * Writes objects by asking each for its primitive, which calls back into writeEncoded with its
 * identifier and contents; that emits a short- or long-form DER length between them.
 */
package by.peltelin.fiscal.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASN.1 objects as identifier, length and content octets.
 */
public class ASN1OutputStream
{
    private final OutputStream os;

    public ASN1OutputStream(OutputStream os) {
        this.os = os;
    }

    public void writeObject(ASN1Encodable obj) throws IOException {
        // A null element fails here with IOException, so a null inside a SEQUENCE stops the whole
        // encoding.
        if (obj == null) {
            throw new IOException("null object detected");
        }
        obj.toASN1Primitive().encode(this);
    }

    void writeEncoded(int tag, byte[] contents) throws IOException {
        writeEncoded(new byte[] {(byte)tag}, contents);
    }

    void writeEncoded(byte[] identifier, byte[] contents) throws IOException {
        os.write(identifier);
        int length = contents.length;
        if (length < 0x80) {
            os.write(length);
        } else {
            // Long form: 0x80 | number of length octets, then the length big-endian, e.g. 300 is
            // 82 01 2C.
            int size = 1;
            while ((length >>> (8 * size)) != 0) {
                size++;
            }
            os.write(0x80 | size);
            for (int i = size - 1; i >= 0; i--) {
                // OutputStream.write keeps only the low eight bits, so each shift yields one
                // length octet, most significant first.
                os.write(length >>> (8 * i));
            }
        }
        os.write(contents);
    }
}
