package by.peltelin.fiscal.cert;

import by.peltelin.fiscal.asn1.ASN1Sequence;
import by.peltelin.fiscal.asn1.DERUnknownTag;
import by.peltelin.fiscal.asn1.x500.X500Name;

/**
 * The to-be-signed part of an X.509 certificate (RFC 5280), read only as far as the subject:
 * <pre>
 * TBSCertificate ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, serialNumber, signature,
 *                               issuer, validity, subject, subjectPublicKeyInfo, ... }
 * </pre>
 */
public class TBSCertificate
{
    private final X500Name subject;

    private TBSCertificate(ASN1Sequence seq) {
        // Without the optional version field every later field moves up by one.
        int start = (seq.size() > 0 && seq.getObjectAt(0) instanceof DERUnknownTag
                && ((DERUnknownTag)seq.getObjectAt(0)).getTag() == 0xA0) ? 1 : 0;
        // Requires every field up to subjectPublicKeyInfo (start + 5), even though only the
        // subject is read. A v3 certificate has at least 7 elements.
        if (seq.size() < start + 6) {
            throw new IllegalArgumentException("sequence too short for a TBSCertificate: " + seq.size());
        }
        // The subject follows serialNumber, signature, issuer and validity: index 4 without a
        // version, 5 with one.
        subject = X500Name.getInstance(seq.getObjectAt(start + 4));
    }

    public static TBSCertificate getInstance(Object obj) {
        if (obj instanceof TBSCertificate) {
            // An already parsed instance is returned unchanged.
            return (TBSCertificate)obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new TBSCertificate((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in TBSCertificate: "
                + (obj == null ? null : obj.getClass().getName()));
    }

    public X500Name getSubject() {
        return subject;
    }
}
