/*
 * Puts a per-alias cache in front of the superclass certificate lookup; the private map is only
 * added to, so a found certificate is kept for the store's life.
 */
package by.peltelin.crypto.conscrypt;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Token key store that keeps each certificate once read, unlike {@link AvKeyStoreNoCache}.
 */
public class SmartCardKeyStore extends AvKeyStoreNoCache {

    private final Map<String, Certificate> certificates = new HashMap<String, Certificate>();

    public SmartCardKeyStore() {
        super();
    }

    @Override
    public synchronized Certificate engineGetCertificate(String alias) {
        Certificate certificate = certificates.get(alias);
        // A null from the superclass is not stored, so a missing alias is looked up again on every
        // call.
        if (certificate == null) {
            certificate = super.engineGetCertificate(alias);
            if (certificate != null) {
                certificates.put(alias, certificate);
            }
        }
        return certificate;
    }
}
