/*
 * Base of SEQUENCE and SET that keeps its elements in stored order and encodes them under a tag
 * the subclass supplies.
 */
package by.peltelin.fiscal.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Common part of SEQUENCE and SET: the elements in the order they were read.
 */
abstract class ASN1Constructed
    extends ASN1Primitive
{
    private final ASN1Encodable[] elements;

    ASN1Constructed(List<? extends ASN1Encodable> elements) {
        // Copying into an array keeps later changes to the caller's list out of this object.
        this.elements = elements.toArray(new ASN1Encodable[0]);
    }

    public int size() {
        return elements.length;
    }

    public ASN1Encodable getObjectAt(int index) {
        return elements[index];
    }

    abstract int getTag();

    void encode(ASN1OutputStream out) throws IOException {
        // Contents are encoded into a buffer first because the length octets must be written
        // before them.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ASN1OutputStream contents = new ASN1OutputStream(bOut);
        for (ASN1Encodable element : elements) {
            contents.writeObject(element);
        }
        out.writeEncoded(getTag(), bOut.toByteArray());
    }
}
