/*
 * Declares a sale cheque that accepts items one at a time through addItem, then subtotals and
 * totals, and exposes what it has collected. The nested classes are immutable value holders: each
 * constructor throws IllegalArgumentException on a null BigDecimal or ItemInfo, so the getters
 * never return null. ItemInfo is shared with MoneyBack.Item, so a refund can reuse the product
 * description from a sale. The toString methods build bracketed name=value lists for logging.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public interface Sale extends Cheque {
    /**
     * setSubTotals declares no TokenException, unlike setTotals and addItem, so implementations
     * may only report I/O or unplugged-token failures here.
     */
    void setSubTotals(SubTotals subTotals) throws IOException, UnpluggedTokenException;

    void setTotals(Totals totals) throws IOException, UnpluggedTokenException, TokenException;

    SubTotals getSubTotals();

    Totals getTotals();

    List<Item> getItems();

    void addItem(Item paramItem) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Payment breakdown of the finished cheque: the overall sum plus cashless, cash and other
     * amounts; no relation among them is checked here.
     */
    public static class Totals {
        private final BigDecimal sum;
        private final BigDecimal cashlessSum;
        private final BigDecimal cashSum;
        private final BigDecimal otherSum;

        public Totals(BigDecimal sum, BigDecimal cashlessSum, BigDecimal cashSum, BigDecimal otherSum) {
            if (sum == null) {
                throw new IllegalArgumentException("sum cannot be null");
            }
            if (cashlessSum == null) {
                throw new IllegalArgumentException("cashlessSum cannot be null");
            }
            if (cashSum == null) {
                throw new IllegalArgumentException("cashSum cannot be null");
            }
            if (otherSum == null) {
                throw new IllegalArgumentException("otherSum cannot be null");
            }
            this.sum = sum;
            this.cashlessSum = cashlessSum;
            this.cashSum = cashSum;
            this.otherSum = otherSum;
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

        public BigDecimal getOtherSum() {
            return otherSum;
        }

        @Override
        public String toString() {
            // The output looks like "Totals [sum=10.00, cashlessSum=4.00, cashSum=6.00,
            // otherSum=0]", with each BigDecimal printed by its own toString.
            StringBuilder builder = new StringBuilder();
            builder.append("Totals [");
            if (sum != null) {
                builder.append("sum=");
                builder.append(sum);
                builder.append(", ");
            }
            if (cashlessSum != null) {
                builder.append("cashlessSum=");
                builder.append(cashlessSum);
                builder.append(", ");
            }
            if (cashSum != null) {
                builder.append("cashSum=");
                builder.append(cashSum);
                builder.append(", ");
            }
            // otherSum is the last field, so no separator is appended after it.
            if (otherSum != null) {
                builder.append("otherSum=");
                builder.append(otherSum);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Intermediate amount of the cheque with its discount, kept separate from the payment split
     * held in Totals.
     */
    public static class SubTotals {
        private final BigDecimal sum;
        private final BigDecimal discount;

        public SubTotals(BigDecimal sum, BigDecimal discount) {
            if (sum == null) {
                throw new IllegalArgumentException("sum cannot be null");
            }
            if (discount == null) {
                throw new IllegalArgumentException("discount cannot be null");
            }
            this.sum = sum;
            this.discount = discount;
        }

        public BigDecimal getSum() {
            return sum;
        }

        public BigDecimal getDiscount() {
            return discount;
        }

        @Override
        public String toString() {
            // The output looks like "SubTotals [sum=5.00, discount=0.50]".
            StringBuilder builder = new StringBuilder();
            builder.append("SubTotals [");
            if (sum != null) {
                builder.append("sum=");
                builder.append(sum);
                builder.append(", ");
            }
            if (discount != null) {
                builder.append("discount=");
                builder.append(discount);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * One sold position: what was sold (ItemInfo) with its line sum and its discount as separate
     * amounts; the discount is not subtracted from the sum here.
     */
    public static class Item {
        private final ItemInfo info;
        private final BigDecimal sum;
        private final BigDecimal discount;

        /**
         * The checks run in the order info, sum, discount, so when several arguments are null the
         * message names the first of them; for example, a null info and a null sum report "info
         * cannot be null".
         */
        public Item(ItemInfo info, BigDecimal sum, BigDecimal discount) {
            if (info == null) {
                throw new IllegalArgumentException("info cannot be null");
            }
            if (sum == null) {
                throw new IllegalArgumentException("sum cannot be null");
            }
            if (discount == null) {
                throw new IllegalArgumentException("discount cannot be null");
            }
            this.info = info;
            this.sum = sum;
            this.discount = discount;
        }

        public ItemInfo getInfo() {
            return info;
        }

        public BigDecimal getSum() {
            return sum;
        }

        public BigDecimal getDiscount() {
            return discount;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ItemI [");
            if (info != null) {
                builder.append("info=");
                builder.append(info);
                builder.append(", ");
            }
            if (sum != null) {
                builder.append("sum=");
                builder.append(sum);
                builder.append(", ");
            }
            if (discount != null) {
                builder.append("discount=");
                builder.append(discount);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Describes a product line independently of price: an int type, a long id and a BigDecimal
     * quantity, so fractional quantities such as 0.5 can be represented. Only quantity is
     * null-checked because the other two are primitives.
     */
    public static class ItemInfo {
        private final int type;
        private final long id;
        private final BigDecimal quantity;

        public ItemInfo(int type, long id, BigDecimal quantity) {
            if (quantity == null) {
                throw new IllegalArgumentException("quantity cannot be null");
            }
            this.type = type;
            this.id = id;
            this.quantity = quantity;
        }

        public int getType() {
            return type;
        }

        public long getId() {
            return id;
        }

        public BigDecimal getQuantity() {
            return quantity;
        }
    }
}
