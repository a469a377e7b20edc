/*
 * Gson-mapped bean for a sale request, extending FisBaseRq with currency, totals, the split of
 * payment across card, cash and other means, change, card terminal references, tax and item lists,
 * corrections and email details. Most money getters pass the stored value and a scale of 2 to
 * Util.getRoundedAmount, so callers read that result while the field keeps what was set. Gson
 * reads and writes fields directly, not through getters, so the JSON it produces holds the stored
 * values. Properties are independent, need no call order, and start as null.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class FisSaleRq extends FisBaseRq {
    /**
     * The address of the client to whom the fiscal registrar sends a message about the sale.
     */
    @SerializedName("cashlessReceipt")
    @Expose
    private String cashlessReceipt;
    /**
     * Currency code.
     */
    @SerializedName("currency")
    @Expose
    private String currency;
    /**
     * Final sales amount.
     */
    @SerializedName("totalAmount")
    @Expose
    private BigDecimal totalAmount;
    /**
     * Final amount of down payments.
     */
    @SerializedName("depositAmount")
    @Expose
    private BigDecimal depositAmount;
    /**
     * The discount in currency.
     */
    @SerializedName("discount")
    @Expose
    private BigDecimal discount;
    /**
     * Sale amount paid by an electronic payment terminal.
     */
    @SerializedName("cardAmount")
    @Expose
    private BigDecimal cardAmount;
    /**
     * Sale amount paid in a physical cash.
     */
    @SerializedName("cashAmount")
    @Expose
    private BigDecimal cashAmount;
    /**
     * Sale amount that is not included in paramaters: cardAmount AND cashAmount.
     */
    @SerializedName("anotherAmount")
    @Expose
    private BigDecimal anotherAmount;
    /**
     * The amount provided to customer.
     */
    @SerializedName("surrenderAmount")
    @Expose
    private BigDecimal surrenderAmount;
    /**
     * The retrieval reference number of the card payment request.
     */
    @SerializedName("RRN")
    @Expose
    private String rRN;
    /**
     * The identifier of the electronic payment terminal.
     */
    @SerializedName("TID")
    @Expose
    private String tID;
    /**
     * Prepayment amount.
     */
    @SerializedName("prepaymentAmount")
    @Expose
    private BigDecimal prepaymentAmount;
    /**
     * Total amount in credit.
     */
    @SerializedName("creditAmount")
    @Expose
    private BigDecimal creditAmount;
    /**
     * Total accrued bonuses that are used as payment
     */
    @SerializedName("bonusAmount")
    @Expose
    private BigDecimal bonusAmount;
    /**
     * Array of tax objects.
     */
    @SerializedName("tax")
    @Expose
    private List<Tax> taxList = null;
    /**
     * Array of item objects.
     */
    @SerializedName("items")
    @Expose
    private List<Item> items = null;
    /**
     * Amounts under key "corrections"; nothing in this class ties the list size to
     * correctionsCount or its sum to correctionsAmount, so callers set each of the three
     * separately.
     */
    @SerializedName("corrections")
    @Expose
    private List<BigDecimal> corrections = null;
    @SerializedName("correctionsCount")
    @Expose
    private Integer correctionsCount = null;
    @SerializedName("correctionsAmount")
    @Expose
    private BigDecimal correctionsAmount = null;
    /**
     * Nested EmailInfo object under "emailInfo"; when left null, Gson by default omits the key
     * from its output.
     */
    @SerializedName("emailInfo")
    @Expose
    private EmailInfo emailInfo = null;

    /**
     * Raw string under "cashlessReceipt", stored and returned with no format check.
     */
    public String getCashlessReceipt() {
        return cashlessReceipt;
    }

    public void setCashlessReceipt(String cashlessReceipt) {
        this.cashlessReceipt = cashlessReceipt;
    }

    public EmailInfo getEmailInfo() {
        return emailInfo;
    }

    public void setEmailInfo(EmailInfo emailInfo) {
        this.emailInfo = emailInfo;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the returned list alter
     * this request.
     */
    public List<BigDecimal> getCorrections() {
        return corrections;
    }

    public void setCorrections(List<BigDecimal> corrections) {
        this.corrections = corrections;
    }

    public Integer getCorrectionsCount() {
        return correctionsCount;
    }

    public void setCorrectionsCount(Integer correctionsCount) {
        this.correctionsCount = correctionsCount;
    }

    /**
     * Goes through Util.getRoundedAmount with scale 2 like the other money getters, while
     * corrections and correctionsCount are returned as stored.
     */
    public BigDecimal getCorrectionsAmount() {
        return Util.getRoundedAmount(correctionsAmount, 2);
    }

    public void setCorrectionsAmount(BigDecimal correctionsAmount) {
        this.correctionsAmount = correctionsAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Example: after setTotalAmount(new BigDecimal("10.005")) the field still holds 10.005 and
     * Gson writes that, while this getter returns whatever Util.getRoundedAmount yields for 10.005
     * and 2.
     */
    public BigDecimal getTotalAmount() {
        return Util.getRoundedAmount(totalAmount, 2);
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getDepositAmount() {
        return Util.getRoundedAmount(depositAmount, 2);
    }

    public void setDepositAmount(BigDecimal depositAmount) {
        this.depositAmount = depositAmount;
    }

    public BigDecimal getDiscount() {
        return Util.getRoundedAmount(discount, 2);
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getCardAmount() {
        return Util.getRoundedAmount(cardAmount, 2);
    }

    public void setCardAmount(BigDecimal cardAmount) {
        this.cardAmount = cardAmount;
    }

    public BigDecimal getCashAmount() {
        return Util.getRoundedAmount(cashAmount, 2);
    }

    public void setCashAmount(BigDecimal cashAmount) {
        this.cashAmount = cashAmount;
    }

    public BigDecimal getAnotherAmount() {
        return Util.getRoundedAmount(anotherAmount, 2);
    }

    public void setAnotherAmount(BigDecimal anotherAmount) {
        this.anotherAmount = anotherAmount;
    }

    public BigDecimal getSurrenderAmount() {
        return Util.getRoundedAmount(surrenderAmount, 2);
    }

    public void setSurrenderAmount(BigDecimal surrenderAmount) {
        this.surrenderAmount = surrenderAmount;
    }

    /**
     * RRN and TID are plain strings passed through untouched in both directions.
     */
    public String getRRN() {
        return rRN;
    }

    public void setRRN(String rRN) {
        this.rRN = rRN;
    }

    public String getTID() {
        return tID;
    }

    public void setTID(String tID) {
        this.tID = tID;
    }

    /**
     * The accessor pair uses the name Tax although the field is taxList; the JSON key is "tax".
     */
    public List<Tax> getTax() {
        return taxList;
    }

    public void setTax(List<Tax> taxList) {
        this.taxList = taxList;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * Unlike the amounts above, prepaymentAmount, creditAmount and bonusAmount are returned as
     * stored, with no Util.getRoundedAmount call.
     */
    public BigDecimal getPrepaymentAmount() {
        return prepaymentAmount;
    }

    public void setPrepaymentAmount(BigDecimal prepaymentAmount) {
        this.prepaymentAmount = prepaymentAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public BigDecimal getBonusAmount() {
        return bonusAmount;
    }

    public void setBonusAmount(BigDecimal bonusAmount) {
        this.bonusAmount = bonusAmount;
    }
}
