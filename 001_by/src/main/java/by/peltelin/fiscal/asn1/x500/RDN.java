/*
 * Parses one relative distinguished name from a SET, building an AttributeTypeAndValue for each
 * element; a malformed element throws from that constructor, so the whole RDN fails.
 */
package by.peltelin.fiscal.asn1.x500;

import by.peltelin.fiscal.asn1.ASN1Encodable;
import by.peltelin.fiscal.asn1.ASN1ObjectIdentifier;
import by.peltelin.fiscal.asn1.ASN1Set;

/**
 * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue; most hold a single pair.
 */
public class RDN
{
    private final AttributeTypeAndValue[] values;

    RDN(ASN1Encodable obj) {
        if (!(obj instanceof ASN1Set)) {
            throw new IllegalArgumentException("RDN is not a SET");
        }
        ASN1Set set = (ASN1Set)obj;
        // An empty SET gives a zero-length array, for which getFirst returns null.
        values = new AttributeTypeAndValue[set.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new AttributeTypeAndValue(set.getObjectAt(i));
        }
    }

    /**
     * Returns null for an empty RDN.
     */
    public AttributeTypeAndValue getFirst() {
        return values.length == 0 ? null : values[0];
    }

    boolean containsAttributeType(ASN1ObjectIdentifier type) {
        for (AttributeTypeAndValue value : values) {
            // Checks every pair, not just the first, so a multi-valued RDN matches if any pair has
            // the type.
            if (value.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
