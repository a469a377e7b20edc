package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * The token is not attached or not reachable.
 */
public class UnpluggedTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnpluggedTokenException(Throwable cause) {
        // The message comes from the cause, since none is given here.
        super(cause);
    }
}
