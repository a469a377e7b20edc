package by.peltelin.fiscal.hidapi.token.param;

import java.util.List;

/**
 * Shift opening data, each field already encoded: 4-byte UNP, 4-byte cash register id, 6-byte
 * date, and the currency rates (possibly none).
 */
public class OpenShiftParam {

    private final byte[] unp;
    private final byte[] cashRegisterId;
    private final byte[] date;
    private final List<BinaryCurrencyRate> currencyRates;

    public OpenShiftParam(byte[] unp, byte[] cashRegisterId, byte[] date, List<BinaryCurrencyRate> currencyRates) {
        this.unp = unp;
        this.cashRegisterId = cashRegisterId;
        this.date = date;
        // The list is kept by reference, not copied, so later changes by the caller show up here.
        // An empty list means no rates, and null is not rejected.
        this.currencyRates = currencyRates;
    }

    public byte[] getUnp() {
        return unp;
    }

    public byte[] getCashRegisterId() {
        return cashRegisterId;
    }

    public byte[] getDate() {
        return date;
    }

    public List<BinaryCurrencyRate> getCurrencyRates() {
        return currencyRates;
    }
}
