package by.peltelin.fiscal.hidapi.token.param;

/**
 * An amount as the token encodes it: the 3-byte currency code and the 6-byte sum.
 */
public class BinaryAmount {

    private final byte[] currency;
    private final byte[] value;

    public BinaryAmount(byte[] currency, byte[] value) {
        // Both arrays are stored as given, with no copy and no length check; the caller must
        // encode them to size.
        this.currency = currency;
        this.value = value;
    }

    public byte[] getCurrency() {
        return currency;
    }

    public byte[] getValue() {
        return value;
    }
}
