package by.peltelin.crypto.conscrypt.util;

/**
 * Input that is not the expected ASN.1 structure.
 */
public class ASN1FormatException extends Exception {

    private static final long serialVersionUID = -2312049853315744382L;

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public ASN1FormatException(String message) {
        super(message);
    }
}
