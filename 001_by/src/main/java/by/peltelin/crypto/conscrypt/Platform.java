package by.peltelin.crypto.conscrypt;

import java.security.Provider;
import java.security.Security;

/**
 * Facts about algorithms that come from the installed providers.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * The signature algorithm name a provider registers for the OID, e.g. "SHA256withECDSA" for
     * 1.2.840.10045.4.3.2, or null when none does.
     */
    public static String oidToAlgorithmName(String oid) {
        if (oid == null) {
            return null;
        }
        for (Provider p : Security.getProviders()) {
            // Each provider is tried for both the bare and the "OID."-prefixed alias before the
            // next, so provider order decides between them.
            String name = p.getProperty("Alg.Alias.Signature." + oid);
            if (name == null) {
                name = p.getProperty("Alg.Alias.Signature.OID." + oid);
            }
            if (name != null) {
                return name;
            }
        }
        return null;
    }
}
