/*
 * Read-only view of one per-currency block of a shift report: a count and a sum for each operation
 * kind, with sales further split into cashless and cash sums.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import java.math.BigDecimal;

public interface ReportCounter {

    String getCurrency();

    long getSaleCount();

    BigDecimal getSaleSum();

    BigDecimal getSaleCashlessSum();

    BigDecimal getSaleCashSum();

    long getMoneyBackCount();

    BigDecimal getMoneyBackSum();

    long getDepositCount();

    BigDecimal getDepositSum();

    long getWithdrawCount();

    BigDecimal getWithdrawSum();

    long getCancelCount();

    BigDecimal getCancelSum();

    long getRollbackCount();

    BigDecimal getRollbackSum();

    long getCorrectionCount();

    BigDecimal getCorrectionSum();

}
