package by.peltelin.fiscal.hidapi.token.param;

/**
 * Attributes read from the token before login; the label is null when none is set.
 */
public class DeviceAttributes {

    private final String label;
    private final String version;
    private final int pinCodeLen;
    private final int pukCodeLen;

    public DeviceAttributes(String label, String version, int pinCodeLen, int pukCodeLen) {
        // label may be null. pinCodeLen and pukCodeLen are stored as passed and are not checked
        // against any PIN or PUK here.
        this.label = label;
        this.version = version;
        this.pinCodeLen = pinCodeLen;
        this.pukCodeLen = pukCodeLen;
    }

    public String getLabel() {
        return label;
    }

    public String getVersion() {
        return version;
    }

    public int getPinCodeLen() {
        return pinCodeLen;
    }

    public int getPukCodeLen() {
        return pukCodeLen;
    }
}
