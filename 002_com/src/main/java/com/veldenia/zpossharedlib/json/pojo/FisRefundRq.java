package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

/**
 * Refund request sent to the fiscal registrar. The payment split (card, cash, another) mirrors the
 * sale request so both can be filled the same way.
 */
public class FisRefundRq extends FisBaseRq {
    /**
     * Reference to the parent document of the refund.
     */
    @SerializedName("parentDoc")
    @Expose
    private String parentDoc;
    /**
     * Currency code.
     */
    @SerializedName("currency")
    @Expose
    private String currency;
    /**
     * Final refund amount that will refunded to the customer.
     */
    @SerializedName("totalAmount")
    @Expose
    private BigDecimal totalAmount;
    /**
     * Final amount of down payments that will refunded to the customer.
     */
    @SerializedName("depositAmount")
    @Expose
    private BigDecimal depositAmount;
    /**
     * Discount in currency.
     */
    @SerializedName("discount")
    @Expose
    private BigDecimal discount;
    /**
     * Refund amount that refunded by an electronic payment terminal.
     */
    @SerializedName("cardAmount")
    @Expose
    private BigDecimal cardAmount;
    /**
     * Refund amount in a physical cash.
     */
    @SerializedName("cashAmount")
    @Expose
    private BigDecimal cashAmount;
    /**
     * Refund amount that is not included in paramaters: cardAmount AND cashAmount.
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
     * Prepayment amount  that will be refunded to the customer.
     */
    @SerializedName("prepaymentAmount")
    @Expose
    private BigDecimal prepaymentAmount;
    /**
     * Total amount in credit that will be refunded to the customer.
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

    public String getParentDoc() {
        return parentDoc;
    }

    public void setParentDoc(String parentDoc) {
        this.parentDoc = parentDoc;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Amount getters round to 2 decimal places through Util.getRoundedAmount, so the value read
     * back and serialized by getter can differ from the one set; the field itself keeps full
     * precision.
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

    /**
     * The amount paid by means other than card and cash, rounded to 2 places like the other
     * payment amounts.
     */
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
     * The JSON key is "tax" while the field is taxList; renaming the field is harmless, but
     * changing the SerializedName changes the wire format.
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
     * Prepayment, credit and bonus amounts are returned unrounded, unlike the other amounts of
     * this class.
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
