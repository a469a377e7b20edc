package by.peltelin.crypto.conscrypt.pkcs7;

import java.security.GeneralSecurityException;

/**
 * A PKCS#7 structure that is malformed or cannot be processed.
 */
public class PKCS7Exception extends GeneralSecurityException {

    private static final long serialVersionUID = 2757389546316283542L;

    /**
     * A GeneralSecurityException, so callers catching that catch this too.
     */
    public PKCS7Exception(String message) {
        super(message);
    }
}
