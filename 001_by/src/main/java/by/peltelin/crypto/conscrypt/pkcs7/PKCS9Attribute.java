package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.x509.ObjectIdentifier;

/**
 * A PKCS#9 attribute (RFC 2985) whose value is a native ASN.1 object of the given ASN.1 type
 * (e.g. 4 OCTET STRING, 6 OBJECT IDENTIFIER, 23 UTCTime).
 */
public class PKCS9Attribute {

    public static final ObjectIdentifier CONTENT_TYPE_OID = new ObjectIdentifier("1.2.840.113549.1.9.3");
    public static final ObjectIdentifier MESSAGE_DIGEST_OID = new ObjectIdentifier("1.2.840.113549.1.9.4");
    public static final ObjectIdentifier SIGNING_TIME_OID = new ObjectIdentifier("1.2.840.113549.1.9.5");

    private final ObjectIdentifier oid;
    private final int attributeType;
    /**
     * The native value, typed by attributeType; this class neither copies nor frees it.
     */
    private final long dataRef;

    /**
     * No argument is checked; a zero dataRef is stored as it is.
     */
    public PKCS9Attribute(ObjectIdentifier oid, int attributeType, long dataRef) {
        this.oid = oid;
        this.attributeType = attributeType;
        this.dataRef = dataRef;
    }

    public ObjectIdentifier getOid() {
        return oid;
    }

    public int getAttributeType() {
        return attributeType;
    }

    public long getDataRef() {
        return dataRef;
    }
}
