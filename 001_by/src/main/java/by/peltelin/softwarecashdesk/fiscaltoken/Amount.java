package by.peltelin.softwarecashdesk.fiscaltoken;

import java.math.BigDecimal;

/**
 * A sum of money in one currency, e.g. 12.50 BYN.
 */
public class Amount {

    private final BigDecimal value;
    private final String currency;

    public Amount(BigDecimal value, String currency) {
        // currency is a code string such as BYN; neither field is checked for null.
        this.value = value;
        this.currency = currency;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }
}
