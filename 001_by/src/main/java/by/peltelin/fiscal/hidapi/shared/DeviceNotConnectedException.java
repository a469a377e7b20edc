package by.peltelin.fiscal.hidapi.shared;

/**
 * The device is gone or cannot be used for transfers.
 */
public class DeviceNotConnectedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so every transfer method has to declare it.
     */
    public DeviceNotConnectedException(String message) {
        super(message);
    }
}
