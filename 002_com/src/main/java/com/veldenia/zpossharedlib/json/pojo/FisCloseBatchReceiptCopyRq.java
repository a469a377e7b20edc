/*
 * Carries the figures of a closed batch so that a copy of its closing receipt can be requested.
 * Gson writes it to JSON, using the key given in each SerializedName annotation. On top of the
 * openDt inherited from FisCloseBatchRq it adds document identity, totals split by payment kind,
 * counts and amounts for refunds, cancels, deposits, withdrawals and corrections, and tax lists
 * for sales, refunds and cancels. Setters store each value exactly as given. Every BigDecimal
 * getter returns its field through Util.getRoundedAmount, while counts, dates, strings and tax
 * lists come back unchanged. No method checks one field against another, so the caller must fill
 * them all consistently before the object is sent.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Gson's reflective adapter also walks superclass fields, so the JSON holds openDt and the
 * FisBaseReportRq fields next to the ones declared here.
 */
public class FisCloseBatchReceiptCopyRq extends FisCloseBatchRq {


    /**
     * Every field in this class is marked Expose, so all of them are written when the Gson
     * instance excludes fields without that annotation. The Integer count starts as null, and by
     * default Gson leaves null fields out instead of writing zero.
     */
    @Expose
    @SerializedName("correctionCount")
    private Integer correctionCount;

    /**
     * Gson reads this field directly rather than calling the getter, so the JSON carries the
     * unrounded value that was set. Only Java callers of getCorrectionAmount see the value after
     * Util.getRoundedAmount.
     */
    @Expose
    @SerializedName("correctionAmount")
    private BigDecimal correctionAmount;

    public void setCorrectionCount(Integer correctionCount) {
        this.correctionCount = correctionCount;
    }

    public void setCorrectionAmount(BigDecimal correctionAmount) {
        this.correctionAmount = correctionAmount;
    }

    /**
     * The result comes from Util.getRoundedAmount and not from the raw field. A value stored with
     * a different scale may therefore come back changed, so reading it and setting it again can
     * alter what Gson later writes.
     */
    public BigDecimal getCorrectionAmount() {
        return Util.getRoundedAmount(correctionAmount);
    }

    public Integer getCorrectionCount() {
        return this.correctionCount;
    }


    /**
     * This pair is kept apart from cancelCount and cancelAmount further down. Each pair has its
     * own JSON key, and no method copies or adds one into the other.
     */
    @Expose
    @SerializedName("cancellationCount")
    private Integer cancellationCount;

    @Expose
    @SerializedName("cancellationAmount")
    private BigDecimal cancellationAmount;


    public void setCancellationCount(Integer cancellationCount) {
        this.cancellationCount = cancellationCount;
    }

    public void setCancellationAmount(BigDecimal cancellationAmount) {
        this.cancellationAmount = cancellationAmount;
    }

    /**
     * It is rounded the same way as the other amounts, through Util.getRoundedAmount. The stored
     * cancellationAmount stays as set.
     */
    public BigDecimal getCancellationAmount() {
        return Util.getRoundedAmount(cancellationAmount);
    }

    public Integer getCancellationCount() {
        return this.cancellationCount;
    }

    /**
     * The text form of this Date in the JSON depends on the date format of whichever Gson instance
     * serializes the object, not on anything in this class.
     */
    @Expose
    @SerializedName("issuedAt")
    private Date issuedAt;

    /**
     * This number identifies the copy itself, while firstDocumentNumber, lastDocumentNumber and
     * documentCount describe the documents of the batch. No method derives any of them from the
     * others.
     */
    @Expose
    @SerializedName("documentNumber")
    private Integer documentNumber;

    @Expose
    @SerializedName("uniqueCode")
    private String uniqueCode;

    @Expose
    @SerializedName("documentCount")
    private Integer documentCount;

    @Expose
    @SerializedName("firstDocumentNumber")
    private Integer firstDocumentNumber;

    @Expose
    @SerializedName("lastDocumentNumber")
    private Integer lastDocumentNumber;

    @Expose
    @SerializedName("currency")
    private String currency;

    /**
     * totalAmount is supplied by the caller. No method adds card, cash, cashless, prepayment,
     * credit or bonus amounts into it, so a mismatch goes out unnoticed.
     */
    @Expose
    @SerializedName("totalAmount")
    private BigDecimal totalAmount;


    /**
     * These are the payment-kind amounts for sales. The refund and cancel groups below repeat the
     * same card, cash, prepayment, credit and bonus split under their own keys.
     */
    @Expose
    @SerializedName("cardAmount")
    private BigDecimal cardAmount;

    @Expose
    @SerializedName("cashAmount")
    private BigDecimal cashAmount;

    @Expose
    @SerializedName("refundCount")
    private Integer refundCount;

    @Expose
    @SerializedName("refundAmount")
    private BigDecimal refundAmount;

    @Expose
    @SerializedName("depositCount")
    private Integer depositCount;

    @Expose
    @SerializedName("depositAmount")
    private BigDecimal depositAmount;

    @Expose
    @SerializedName("withdrawCount")
    private Integer withdrawCount;

    @Expose
    @SerializedName("withdrawAmount")
    private BigDecimal withdrawAmount;

    @Expose
    @SerializedName("cancelCount")
    private Integer cancelCount;

    @Expose
    @SerializedName("cancelAmount")
    private BigDecimal cancelAmount;

    @Expose
    @SerializedName("cashlessAmount")
    private BigDecimal cashlessAmount;

    @Expose
    @SerializedName("prepaymentAmount")
    private BigDecimal prepaymentAmount;

    @Expose
    @SerializedName("creditAmount")
    private BigDecimal creditAmount;

    @Expose
    @SerializedName("bonusAmount")
    private BigDecimal bonusAmount;

    /**
     * The field name differs from both its JSON key and its accessors: Gson uses "saleTax", and
     * code uses getSaleTax and setSaleTax. Renaming the field leaves the JSON unchanged as long as
     * the SerializedName stays.
     */
    @Expose
    @SerializedName("saleTax")
    private List<Tax> saleTaxList;

    /**
     * The refund breakdown has no cashless amount, unlike the sales group, so only five refund
     * amounts plus refundAmount and refundCount are carried.
     */
    @Expose
    @SerializedName("refundCardAmount")
    private BigDecimal refundCardAmount;

    @Expose
    @SerializedName("refundCashAmount")
    private BigDecimal refundCashAmount;

    @Expose
    @SerializedName("refundPrepaymentAmount")
    private BigDecimal refundPrepaymentAmount;

    @Expose
    @SerializedName("refundCreditAmount")
    private BigDecimal refundCreditAmount;

    @Expose
    @SerializedName("refundBonusAmount")
    private BigDecimal refundBonusAmount;

    /**
     * It is serialized under "refundTax" and reached through getRefundTax and setRefundTax.
     */
    @Expose
    @SerializedName("refundTax")
    private List<Tax> refundTaxList;

    @Expose
    @SerializedName("cancelCardAmount")
    private BigDecimal cancelCardAmount;

    @Expose
    @SerializedName("cancelCashAmount")
    private BigDecimal cancelCashAmount;

    @Expose
    @SerializedName("cancelPrepaymentAmount")
    private BigDecimal cancelPrepaymentAmount;

    @Expose
    @SerializedName("cancelCreditAmount")
    private BigDecimal cancelCreditAmount;

    @Expose
    @SerializedName("cancelBonusAmount")
    private BigDecimal cancelBonusAmount;

    /**
     * It is serialized under "cancelTax". Like the other tax lists, the setter keeps the list
     * reference it is given, so later changes to that list show up in this object and in its JSON.
     */
    @Expose
    @SerializedName("cancelTax")
    private List<Tax> cancelTaxList;

    /**
     * The result is passed through Util.getRoundedAmount, like every amount getter here. The
     * cashlessAmount field itself keeps the exact value from the setter.
     */
    public BigDecimal getCashlessAmount() {
        return Util.getRoundedAmount(cashlessAmount);
    }

    public void setCashlessAmount(BigDecimal cashlessAmount) {
        this.cashlessAmount = cashlessAmount;
    }

    public Date getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(Date issuedAt) {
        this.issuedAt = issuedAt;
    }

    public Integer getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(Integer documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Integer getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(Integer documentCount) {
        this.documentCount = documentCount;
    }

    public Integer getFirstDocumentNumber() {
        return firstDocumentNumber;
    }

    public void setFirstDocumentNumber(Integer firstDocumentNumber) {
        this.firstDocumentNumber = firstDocumentNumber;
    }

    public Integer getLastDocumentNumber() {
        return lastDocumentNumber;
    }

    public void setLastDocumentNumber(Integer lastDocumentNumber) {
        this.lastDocumentNumber = lastDocumentNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * This is the amount a Java caller sees after rounding. It can differ in scale from the
     * totalAmount Gson puts into the request body.
     */
    public BigDecimal getTotalAmount() {
        return Util.getRoundedAmount(totalAmount);
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getCardAmount() {
        return Util.getRoundedAmount(cardAmount);
    }

    public void setCardAmount(BigDecimal cardAmount) {
        this.cardAmount = cardAmount;
    }

    public BigDecimal getCashAmount() {
        return Util.getRoundedAmount(cashAmount);
    }

    public void setCashAmount(BigDecimal cashAmount) {
        this.cashAmount = cashAmount;
    }

    public Integer getRefundCount() {
        return refundCount;
    }

    public void setRefundCount(Integer refundCount) {
        this.refundCount = refundCount;
    }

    public BigDecimal getRefundAmount() {
        return Util.getRoundedAmount(refundAmount);
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public Integer getDepositCount() {
        return depositCount;
    }

    public void setDepositCount(Integer depositCount) {
        this.depositCount = depositCount;
    }

    public BigDecimal getDepositAmount() {
        return Util.getRoundedAmount(depositAmount);
    }

    public void setDepositAmount(BigDecimal depositAmount) {
        this.depositAmount = depositAmount;
    }

    public Integer getWithdrawCount() {
        return withdrawCount;
    }

    public void setWithdrawCount(Integer withdrawCount) {
        this.withdrawCount = withdrawCount;
    }

    public BigDecimal getWithdrawAmount() {
        return Util.getRoundedAmount(withdrawAmount);
    }

    public void setWithdrawAmount(BigDecimal withdrawAmount) {
        this.withdrawAmount = withdrawAmount;
    }

    public Integer getCancelCount() {
        return cancelCount;
    }

    public void setCancelCount(Integer cancelCount) {
        this.cancelCount = cancelCount;
    }

    public BigDecimal getCancelAmount() {
        return Util.getRoundedAmount(cancelAmount);
    }

    public void setCancelAmount(BigDecimal cancelAmount) {
        this.cancelAmount = cancelAmount;
    }

    /**
     * ReflectionToStringBuilder reads every non-transient field by reflection, inherited ones
     * included. The printed amounts are therefore the raw stored values, not the rounded getter
     * results.
     */
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    public BigDecimal getPrepaymentAmount() {
        return Util.getRoundedAmount(prepaymentAmount);
    }

    public void setPrepaymentAmount(BigDecimal prepaymentAmount) {
        this.prepaymentAmount = prepaymentAmount;
    }

    public BigDecimal getCreditAmount() {
        return Util.getRoundedAmount(creditAmount);
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public BigDecimal getBonusAmount() {
        return Util.getRoundedAmount(bonusAmount);
    }

    public void setBonusAmount(BigDecimal bonusAmount) {
        this.bonusAmount = bonusAmount;
    }

    /**
     * It returns the stored list itself and not a copy, so adding or removing entries through it
     * changes this request. The list is null until setSaleTax is called.
     */
    public List<Tax> getSaleTax() {
        return saleTaxList;
    }

    public void setSaleTax(List<Tax> saleTaxList) {
        this.saleTaxList = saleTaxList;
    }

    public BigDecimal getRefundCardAmount() {
        return Util.getRoundedAmount(refundCardAmount);
    }

    public void setRefundCardAmount(BigDecimal refundCardAmount) {
        this.refundCardAmount = refundCardAmount;
    }

    public BigDecimal getRefundCashAmount() {
        return Util.getRoundedAmount(refundCashAmount);
    }

    public void setRefundCashAmount(BigDecimal refundCashAmount) {
        this.refundCashAmount = refundCashAmount;
    }

    public BigDecimal getRefundPrepaymentAmount() {
        return Util.getRoundedAmount(refundPrepaymentAmount);
    }

    public void setRefundPrepaymentAmount(BigDecimal refundPrepaymentAmount) {
        this.refundPrepaymentAmount = refundPrepaymentAmount;
    }

    public BigDecimal getRefundCreditAmount() {
        return Util.getRoundedAmount(refundCreditAmount);
    }

    public void setRefundCreditAmount(BigDecimal refundCreditAmount) {
        this.refundCreditAmount = refundCreditAmount;
    }

    public BigDecimal getRefundBonusAmount() {
        return Util.getRoundedAmount(refundBonusAmount);
    }

    public void setRefundBonusAmount(BigDecimal refundBonusAmount) {
        this.refundBonusAmount = refundBonusAmount;
    }

    /**
     * As with getSaleTax, it returns the same list reference, or null if setRefundTax was never
     * called.
     */
    public List<Tax> getRefundTax() {

        return refundTaxList;
    }

    public void setRefundTax(List<Tax> refundTaxList) {
        this.refundTaxList = refundTaxList;
    }

    public BigDecimal getCancelCardAmount() {
        return Util.getRoundedAmount(cancelCardAmount);
    }

    public void setCancelCardAmount(BigDecimal cancelCardAmount) {
        this.cancelCardAmount = cancelCardAmount;
    }

    public BigDecimal getCancelCashAmount() {
        return Util.getRoundedAmount(cancelCashAmount);
    }

    public void setCancelCashAmount(BigDecimal cancelCashAmount) {
        this.cancelCashAmount = cancelCashAmount;
    }

    public BigDecimal getCancelPrepaymentAmount() {
        return Util.getRoundedAmount(cancelPrepaymentAmount);
    }

    public void setCancelPrepaymentAmount(BigDecimal cancelPrepaymentAmount) {
        this.cancelPrepaymentAmount = cancelPrepaymentAmount;
    }

    public BigDecimal getCancelCreditAmount() {
        return Util.getRoundedAmount(cancelCreditAmount);
    }

    public void setCancelCreditAmount(BigDecimal cancelCreditAmount) {
        this.cancelCreditAmount = cancelCreditAmount;
    }

    public BigDecimal getCancelBonusAmount() {
        return Util.getRoundedAmount(cancelBonusAmount);
    }

    public void setCancelBonusAmount(BigDecimal cancelBonusAmount) {
        this.cancelBonusAmount = cancelBonusAmount;
    }

    /**
     * It returns the stored cancel tax list reference unchanged, with no rounding or copying.
     */
    public List<Tax> getCancelTax() {
        return cancelTaxList;
    }

    public void setCancelTax(List<Tax> cancelTaxList) {
        this.cancelTaxList = cancelTaxList;
    }


}
