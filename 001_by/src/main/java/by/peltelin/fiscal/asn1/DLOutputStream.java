/*
 * Writes ASN.1 objects to a stream in DL form. Each object is converted to its DL representation
 * and then encodes itself onto this stream.
 */
package by.peltelin.fiscal.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class DLOutputStream
    extends ASN1OutputStream {

    public DLOutputStream(OutputStream os) {
        super(os);
    }

    @Override
    public void writeObject(ASN1Encodable obj) throws IOException {
        // A null object is refused with an IOException and nothing is written.
        if (obj != null) {
            obj.toASN1Primitive().toDLObject().encode(this);
        } else {
            throw new IOException("null object detected");
        }
    }
}
