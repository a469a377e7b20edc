/*
 * Wraps one type and value pair of a name entry, checking on construction that the input is a
 * two-element SEQUENCE whose first element is an object identifier.
 */
package by.peltelin.fiscal.asn1.x500;

import by.peltelin.fiscal.asn1.ASN1Encodable;
import by.peltelin.fiscal.asn1.ASN1ObjectIdentifier;
import by.peltelin.fiscal.asn1.ASN1Sequence;

/**
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }
 */
public class AttributeTypeAndValue
{
    private final ASN1ObjectIdentifier type;
    private final ASN1Encodable value;

    AttributeTypeAndValue(ASN1Encodable obj) {
        // Any other shape, such as three elements or a string first, throws before a field is set.
        if (!(obj instanceof ASN1Sequence) || ((ASN1Sequence)obj).size() != 2
                || !(((ASN1Sequence)obj).getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
            throw new IllegalArgumentException("malformed AttributeTypeAndValue");
        }
        ASN1Sequence seq = (ASN1Sequence)obj;
        this.type = (ASN1ObjectIdentifier)seq.getObjectAt(0);
        // The value may be any ASN.1 object and is kept undecoded.
        this.value = seq.getObjectAt(1);
    }

    ASN1ObjectIdentifier getType() {
        return type;
    }

    public ASN1Encodable getValue() {
        return value;
    }
}
