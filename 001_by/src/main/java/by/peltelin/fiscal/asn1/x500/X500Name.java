package by.peltelin.fiscal.asn1.x500;

import by.peltelin.fiscal.asn1.ASN1Encodable;
import by.peltelin.fiscal.asn1.ASN1ObjectIdentifier;
import by.peltelin.fiscal.asn1.ASN1Sequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Name ::= SEQUENCE OF RelativeDistinguishedName, in encoded order (most significant first).
 */
public class X500Name
{
    private final RDN[] rdns;

    private X500Name(ASN1Sequence seq) {
        rdns = new RDN[seq.size()];
        for (int i = 0; i < rdns.length; i++) {
            // One malformed RDN makes the whole name fail with IllegalArgumentException.
            rdns[i] = new RDN(seq.getObjectAt(i));
        }
    }

    public static X500Name getInstance(ASN1Encodable obj) {
        // Only an already parsed sequence is accepted; null and other objects throw.
        if (obj instanceof ASN1Sequence) {
            return new X500Name((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("Name is not a SEQUENCE");
    }

    /**
     * Every RDN holding an attribute of the given type, in name order; empty if there is none.
     */
    public RDN[] getRDNs(ASN1ObjectIdentifier type) {
        List<RDN> result = new ArrayList<>();
        for (RDN rdn : rdns) {
            if (rdn.containsAttributeType(type)) {
                result.add(rdn);
            }
        }
        // A name without the type gives an empty array, never null.
        return result.toArray(new RDN[0]);
    }
}
