/*
 * Maps a few digest algorithm names to dotted OIDs through a static table; get looks up the name
 * and wraps the result, and toString gives back the name as passed.
 */
package by.peltelin.crypto.conscrypt.x509;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A digest algorithm by name and OID; names are the canonical ones of {@link AlgotithmAliase}.
 */
public final class AlgorithmId {

    private static final Map<String, String> OIDS = new HashMap<String, String>();

    static {
        OIDS.put("stb-belt-md", "1.2.112.0.2.0.34.101.31.81");   // STB 34.101.31 belt-hash
        OIDS.put("md_gost94", "1.2.643.2.2.9");                  // GOST R 34.11-94
        OIDS.put("dstu34311", "1.2.804.2.1.1.1.1.2.1");          // DSTU GOST 34.311
    }

    private final String name;
    private final ObjectIdentifier oid;

    private AlgorithmId(String name, ObjectIdentifier oid) {
        this.name = name;
        this.oid = oid;
    }

    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        // Lookup is an exact, case-sensitive HashMap key match, so only the three names put in the
        // static block succeed.
        String oid = OIDS.get(name);
        if (oid == null) {
            throw new NoSuchAlgorithmException("Unknown digest algorithm " + name);
        }
        // Each call builds a new AlgorithmId and a new ObjectIdentifier.
        return new AlgorithmId(name, new ObjectIdentifier(oid));
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    @Override
    public String toString() {
        return name;
    }
}
