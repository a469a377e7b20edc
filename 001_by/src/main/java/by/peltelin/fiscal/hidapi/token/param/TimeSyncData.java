package by.peltelin.fiscal.hidapi.token.param;

/**
 * A signed time synchronization document: the token's request, or the server's answer to it.
 */
public class TimeSyncData {

    private final byte[] document;
    private final byte[] sign;

    public TimeSyncData(byte[] document, byte[] sign) {
        // One holder serves both directions. The arrays are kept as given, not copied.
        this.document = document;
        this.sign = sign;
    }

    public byte[] getDocument() {
        return document;
    }

    public byte[] getSign() {
        return sign;
    }
}
