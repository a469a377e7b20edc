package by.peltelin.fiscal.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of every decoded ASN.1 object. All objects here are held in definite-length form.
 */
public abstract class ASN1Primitive
    implements ASN1Encodable
{
    public ASN1Primitive toASN1Primitive() {
        return this;
    }

    /**
     * Objects are always definite-length, so the DL form is the object itself.
     */
    ASN1Primitive toDLObject() {
        return this;
    }

    /**
     * Each subclass writes its identifier, length and contents through ASN1OutputStream.
     */
    abstract void encode(ASN1OutputStream out) throws IOException;

    /**
     * Goes through writeObject, so the result includes the identifier and length octets.
     */
    byte[] getEncoded() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        new ASN1OutputStream(bOut).writeObject(this);
        return bOut.toByteArray();
    }
}
