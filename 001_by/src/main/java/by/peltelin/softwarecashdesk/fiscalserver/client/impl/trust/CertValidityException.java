package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateException;

/**
 * A certificate failed verification; the code is the verifier's result code.
 */
public class CertValidityException extends CertificateException {
    private final int code;

    public CertValidityException(int code, String message) {
        super(message);
        // The code is kept apart from the message so callers can branch on it without parsing
        // text.
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
