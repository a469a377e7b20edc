package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * The device description does not belong to this token manager.
 */
public class UnsupportedTokenTypeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers of openFiscalToken need not declare it.
     */
    public UnsupportedTokenTypeException(String message) {
        super(message);
    }
}
