/*
 * Fixed set of PKCS#7 content types, each wrapping an ObjectIdentifier; the private constructor
 * allows only the two constants, so instances can be compared by identity.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.x509.ObjectIdentifier;

/**
 * PKCS#7 content types (RFC 2315).
 */
public final class PKCS7ContentType {

    public static final PKCS7ContentType PKCS7_DATA = new PKCS7ContentType("1.2.840.113549.1.7.1");
    public static final PKCS7ContentType PKCS7_SIGNED_DATA = new PKCS7ContentType("1.2.840.113549.1.7.2");

    private static final PKCS7ContentType[] TYPES = {PKCS7_DATA, PKCS7_SIGNED_DATA};

    private final ObjectIdentifier oid;

    private PKCS7ContentType(String oid) {
        this.oid = new ObjectIdentifier(oid);
    }

    /**
     * The type with this native id, or null for any other.
     */
    public static PKCS7ContentType getByNid(int nid) {
        for (PKCS7ContentType type : TYPES) {
            // Each getNid call asks the native library again; NID 0 means an OID the library does
            // not know, so an argument of 0 never matches a type whose OID is also unknown.
            if (nid != 0 && type.oid.getNid() == nid) {
                return type;
            }
        }
        return null;
    }

    public ObjectIdentifier getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
