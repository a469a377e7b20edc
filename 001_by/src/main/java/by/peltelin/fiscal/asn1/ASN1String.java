package by.peltelin.fiscal.asn1;

/**
 * An ASN.1 character string type.
 */
public interface ASN1String
{
    /**
     * The text decoded from the string's content octets.
     */
    String getString();
}
