package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import java.util.Date;

/**
 * A cheque being built on the token; its header was sent when it was created.
 */
public interface Cheque {

    Header getHeader();

    /**
     * Cashier, cheque number, date and currency of a cheque; all must be set.
     */
    public static class Header {
        private final String cashier;
        private final long number;
        private final Date date;
        private final String currency;

        /**
         * Every field except number is required, and a null fails here, so a header is never half
         * set. number is not range-checked, so 0 or a negative value passes.
         */
        public Header(String cashier, long number, Date date, String currency) {
            if (cashier == null) {
                throw new IllegalArgumentException("cashier cannot be null");
            }
            if (date == null) {
                throw new IllegalArgumentException("date cannot be null");
            }
            if (currency == null) {
                throw new IllegalArgumentException("currency cannot be null");
            }
            this.cashier = cashier;
            this.number = number;
            // The Date is kept by reference, so changing it later changes this header.
            this.date = date;
            this.currency = currency;
        }

        public String getCashier() {
            return cashier;
        }

        public long getNumber() {
            return number;
        }

        public Date getDate() {
            return date;
        }

        public String getCurrency() {
            return currency;
        }
    }
}
