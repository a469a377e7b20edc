package by.peltelin.crypto.avcj.bake;

/**
 * The peer's confirmation did not verify: the two sides used different passwords.
 */
public class IncorrectPinException extends Exception {

    /**
     * Thrown by BpaceB.checkM4 after Ta fails to verify; by then the keys are already dropped.
     */
    public IncorrectPinException(String message) {
        super(message);
    }
}
