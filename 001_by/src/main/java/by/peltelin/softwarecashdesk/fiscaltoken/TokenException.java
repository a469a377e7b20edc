package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * The token refused an operation; the error code is the token's own.
 */
public class TokenException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public TokenException(Throwable cause, int errorCode) {
        // The message is copied from the cause; with no cause the message is null, but the code is
        // still kept.
        super(cause != null ? cause.getMessage() : null, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
