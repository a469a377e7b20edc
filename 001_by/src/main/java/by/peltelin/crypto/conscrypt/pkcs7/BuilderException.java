package by.peltelin.crypto.conscrypt.pkcs7;

/**
 * A builder asked to build without a required part.
 */
public class BuilderException extends Exception {

    /**
     * Only the message is kept; no cause is chained.
     */
    private static final long serialVersionUID = -4904522926371316712L;

    public BuilderException(String message) {
        super(message);
    }
}
