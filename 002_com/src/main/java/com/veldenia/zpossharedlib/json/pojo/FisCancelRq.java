/*
 * Cancel request body that adds several things on top of FisBaseRq: payment amounts split into
 * card, cash, other, credit, bonus and prepayment, a tax list, the cancelled document number, RRN
 * and TID strings, a currency and a parent document reference. Four amount getters pass the stored
 * value through Util.getRoundedAmount with 2 as the second argument. Every other getter, and every
 * setter, works on the raw field. Gson reads and fills fields directly, not through accessors, so
 * JSON written by Gson carries the stored values, not the getter results.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class FisCancelRq extends FisBaseRq {

    /**
     * Without SerializedName, Gson builds this key from the field name totalAmount under its
     * configured naming policy.
     */
    @Expose
    private BigDecimal totalAmount;

    @Expose
    @SerializedName("cardAmount")
    private BigDecimal cardAmount;

    @Expose
    @SerializedName("cashAmount")
    private BigDecimal cashAmount;

    @Expose
    @SerializedName("anotherAmount")
    private BigDecimal anotherAmount;

    /**
     * This JSON key uses underscores, unlike the other keys in this class.
     */
    @Expose
    @SerializedName("cancel_doc_number")
    private Integer cancelDocNumber;

    @Expose
    @SerializedName("creditAmount")
    private BigDecimal creditAmount;

    @Expose
    @SerializedName("bonusAmount")
    private BigDecimal bonusAmount;

    /**
     * The field name and the JSON key differ. Gson reads and writes "tax", while the accessors are
     * getTax and setTax, and the field stays null when the key is absent.
     */
    @Expose
    @SerializedName("tax")
    private List<Tax> taxList = null;

    @Expose
    @SerializedName("RRN")
    private String rRN;

    @Expose
    @SerializedName("TID")
    private String tID;

    @Expose
    @SerializedName("prepaymentAmount")
    private BigDecimal prepaymentAmount;

    @Expose
    @SerializedName("currency")
    private String currency;

    @Expose
    @SerializedName("parentDoc")
    private String parentDoc;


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

    public Integer getCancelDocNumber() {
        return cancelDocNumber;
    }

    public void setCancelDocNumber(Integer cancelDocNumber) {
        this.cancelDocNumber = cancelDocNumber;
    }

    /**
     * Callers get the result of Util.getRoundedAmount with argument 2, while the raw field set
     * below is kept unchanged.
     */
    public BigDecimal getTotalAmount() {
        return Util.getRoundedAmount(totalAmount, 2);
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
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
     * Unlike the four amounts above, this getter and the credit and bonus getters return the field
     * exactly as stored.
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

    public List<Tax> getTax() {
        return taxList;
    }

    public void setTax(List<Tax> taxList) {
        this.taxList = taxList;
    }

}
