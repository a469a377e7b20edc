/*
 * Checked exception for a failed PIN or PUK login, carrying a message and optionally the cause.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Login with the PIN or PUK failed.
 */
public class TokenAuthorizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public TokenAuthorizationException(String message) {
        super(message);
    }

    public TokenAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
