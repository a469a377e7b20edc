/*
 * Declares the contract for a money-back cheque: an implementation receives one returned item and
 * then the payment totals, and each setter can fail with I/O or token errors. Item wraps the same
 * Sale.ItemInfo that sale items use, so a returned position is described by type, id and quantity
 * just as when it was sold. Item and Totals are immutable holders whose constructors throw
 * IllegalArgumentException on null, so their getters never return null.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;
import java.math.BigDecimal;

public interface MoneyBack extends Cheque {
    void setItem(Item paramItem) throws IOException, UnpluggedTokenException, TokenException;

    void setTotals(Totals paramTotals) throws IOException, UnpluggedTokenException, TokenException;

    Item getItem();

    Totals getTotals();

    public static class Item {
        private final Sale.ItemInfo info;

        public Item(Sale.ItemInfo info) {
            if (info == null) {
                throw new IllegalArgumentException("info cannot be null");
            }
            this.info = info;
        }

        public Sale.ItemInfo getInfo() {
            return info;
        }
    }

    /**
     * Unlike Sale.Totals, there is no other-payment amount here; only the overall sum and its
     * cashless and cash parts are carried.
     */
    public static class Totals {
        private final BigDecimal sum;
        private final BigDecimal cashlessSum;
        private final BigDecimal cashSum;

        public Totals(BigDecimal sum, BigDecimal cashlessSum, BigDecimal cashSum) {
            if (sum == null) {
                throw new IllegalArgumentException("sum cannot be null");
            }
            if (cashlessSum == null) {
                throw new IllegalArgumentException("cashlessSum cannot be null");
            }
            if (cashSum == null) {
                throw new IllegalArgumentException("cashSum cannot be null");
            }
            this.sum = sum;
            this.cashlessSum = cashlessSum;
            this.cashSum = cashSum;
        }

        public BigDecimal getSum() {
            return sum;
        }

        public BigDecimal getCashlessSum() {
            return cashlessSum;
        }

        public BigDecimal getCashSum() {
            return cashSum;
        }
    }
}
