package by.peltelin.fiscal.hidapi.token.param;

/**
 * A currency rate as the token encodes it: 3-byte currency, then unscaled value, scale and units
 * as 4-byte unsigned ints.
 */
public class BinaryCurrencyRate {

    private final byte[] currency;
    private final byte[] unscaledValue;
    private final byte[] scale;
    private final byte[] units;

    public BinaryCurrencyRate(byte[] currency, byte[] unscaledValue, byte[] scale, byte[] units) {
        // The arrays are kept as given. Nothing here copies them or checks the 3-byte and 4-byte
        // lengths, so the caller must encode each field to size.
        this.currency = currency;
        this.unscaledValue = unscaledValue;
        this.scale = scale;
        this.units = units;
    }

    public byte[] getCurrency() {
        return currency;
    }

    public byte[] getUnscaledValue() {
        return unscaledValue;
    }

    public byte[] getScale() {
        return scale;
    }

    public byte[] getUnits() {
        return units;
    }
}
