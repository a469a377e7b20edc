package by.peltelin.fiscal.hidapi.token;

/**
 * A signature made by the token.
 */
public class SignResult {

    private final byte[] sign;

    public SignResult(byte[] sign) {
        // The array is kept as given, not copied, so the caller shares it.
        this.sign = sign;
    }

    public byte[] getSign() {
        return sign;
    }
}
