/*
 * Immutable currency rate: a currency code with three non-negative numbers, an unscaled value, a
 * scale and a unit count. The constructor validates every argument, the getters only return the
 * stored values, and toString prints all four fields.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public class TokenCurrencyRate {
    /**
     * Throws IllegalArgumentException for a null currency or for any negative unscaledValue, scale
     * or units; zero passes every check, so ("USD", 0, 0, 0) is accepted.
     */
    public TokenCurrencyRate(String currency, long unscaledValue, long scale, long units) {
        if(currency == null) {
            throw new IllegalArgumentException("rate currency can't be null");
        }

        if(unscaledValue < 0) {
            throw new IllegalArgumentException("rate unscaledValue should be positive");
        }

        if(scale < 0) {
            throw new IllegalArgumentException("rate scale should be positive");
        }

        if(units < 0) {
            throw new IllegalArgumentException("rate units should be positive");
        }

        this.currency = currency;
        this.unscaledValue = unscaledValue;
        this.scale = scale;
        this.units = units;
    }

    private final String currency;
    private final long unscaledValue;
    private final long scale;
    private final long units;

    public String getCurrency() {
        return currency;
    }

    public long getUnscaledValue() {
        return unscaledValue;
    }

    public long getScale() {
        return scale;
    }

    public long getUnits() {
        return units;
    }

    @Override
    public String toString() {
        return "TokenCurrencyRate{" +
                "currency='" + currency + '\'' +
                ", unscaledValue=" + unscaledValue +
                ", scale=" + scale +
                ", units=" + units +
                '}';
    }
}
