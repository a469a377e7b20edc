/*
 * Withdrawal cheque whose only content is its total; setTotals can fail with I/O, unplugged-token
 * or token errors.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * A cash withdrawal cheque: only a total sum.
 */
public interface Withdraw extends Cheque {

    void setTotals(Totals totals) throws IOException, UnpluggedTokenException, TokenException;

    Totals getTotals();

    public static class Totals {
        private final BigDecimal sum;

        public Totals(BigDecimal sum) {
            // A null sum is rejected at construction, so getSum never returns null; the sign and
            // scale are not checked.
            if (sum == null) {
                throw new IllegalArgumentException("sum cannot be null");
            }
            this.sum = sum;
        }

        public BigDecimal getSum() {
            return sum;
        }
    }
}
