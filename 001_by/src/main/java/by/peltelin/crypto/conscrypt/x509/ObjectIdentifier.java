package by.peltelin.crypto.conscrypt.x509;

import by.peltelin.crypto.conscrypt.NativeCrypto;

/**
 * An OID in dotted form, with its numeric id (NID) in the native library.
 */
public final class ObjectIdentifier {

    private final String oid;

    public ObjectIdentifier(String oid) {
        this.oid = oid;
    }

    /**
     * 0 (NID_undef) when the native library does not know the OID.
     */
    public int getNid() {
        // Asks the native library on every call; the result is not cached.
        return NativeCrypto.OBJ_txt2nid(oid);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is on the dotted text, so "1.2" and "1.02" are different.
        return o instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) o).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid;
    }
}
