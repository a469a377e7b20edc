/*
 * Rollback cheque: setItem names the earlier cheque to annul by its number, and setTotals takes
 * the sale totals type; both setters can fail with I/O, unplugged-token or token errors.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;

/**
 * Annuls an earlier cheque, named by its number; the totals are those of a sale.
 */
public interface Rollback extends Cheque {

    void setItem(Item item) throws IOException, UnpluggedTokenException, TokenException;

    void setTotals(Sale.Totals totals) throws IOException, UnpluggedTokenException, TokenException;

    Item getItem();

    Sale.Totals getTotals();

    public static class Item {
        /**
         * The parent number is not checked, unlike the header and totals; any long value is
         * accepted.
         */
        private final long parentNumber;

        public Item(long parentNumber) {
            this.parentNumber = parentNumber;
        }

        public long getParentNumber() {
            return parentNumber;
        }
    }
}
