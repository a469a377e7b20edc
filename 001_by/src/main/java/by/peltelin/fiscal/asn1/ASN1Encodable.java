package by.peltelin.fiscal.asn1;

/**
 * Anything that can be turned into an ASN.1 object for encoding.
 */
public interface ASN1Encodable
{
    /**
     * ASN1OutputStream calls this before encoding any object.
     */
    ASN1Primitive toASN1Primitive();
}
