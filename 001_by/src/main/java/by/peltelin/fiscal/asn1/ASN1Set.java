package by.peltelin.fiscal.asn1;

import java.util.List;

/**
 * A SET as read from DER, whose elements are already in canonical order.
 */
public class ASN1Set
    extends ASN1Constructed
{
    ASN1Set(List<? extends ASN1Encodable> elements) {
        // The given order is kept; elements are not sorted when encoded.
        super(elements);
    }

    int getTag() {
        return 0x31;
    }
}
