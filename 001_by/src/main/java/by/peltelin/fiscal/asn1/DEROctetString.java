/*
 * OCTET STRING holding the caller's array without copying, so later changes to it also change what
 * encode writes.
 */
package by.peltelin.fiscal.asn1;

import java.io.IOException;

public class DEROctetString
    extends ASN1Primitive
{
    private final byte[] octets;

    public DEROctetString(byte[] octets) {
        this.octets = octets;
    }

    public byte[] getOctets() {
        return octets;
    }

    void encode(ASN1OutputStream out) throws IOException {
        out.writeEncoded(0x04, octets);
    }
}
