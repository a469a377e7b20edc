package by.peltelin.crypto.avcj.bake;

/**
 * A key exchange message is malformed or does not fit the exchange at its current step.
 */
public class IllegalMesssageException extends Exception {

    /**
     * Thrown by the BPACE steps when a length check or a point check fails.
     */
    public IllegalMesssageException(String message) {
        super(message);
    }
}
