/*
 * Holds eight monetary totals for a report request: opening and closing cash, cash and card
 * refunds, cash and card cancellations, and cash and card totals. Gson serializes them under the
 * listed names. Setters store values exactly as given. Every getter returns its field passed
 * through Util.getRoundedAmount with the scale argument 2, so the stored value is never changed by
 * reading it.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class FisBaseReportRq extends FisBaseRq{

    /**
     * Gson reads and writes these fields directly, not through the getters, so the JSON carries
     * the values exactly as set, without the getters' Util.getRoundedAmount call.
     */
    @SerializedName("cashOpen")
    @Expose
    private BigDecimal cashOpen;

    @SerializedName("cashClose")
    @Expose
    private BigDecimal cashClose;

    @SerializedName("cashRefundAmount")
    @Expose
    private BigDecimal cashRefundAmount;

    @SerializedName("cardRefundAmount")
    @Expose
    private BigDecimal cardRefundAmount;

    @SerializedName("cashCancelAmount")
    @Expose
    private BigDecimal cashCancelAmount;

    @SerializedName("cardCancelAmount")
    @Expose
    private BigDecimal cardCancelAmount;

    @SerializedName("totalCashAmount")
    @Expose
    private BigDecimal totalCashAmount;

    @SerializedName("totalCardAmount")
    @Expose
    private BigDecimal totalCardAmount;

    /**
     * The scale argument 2 is written out literally in each of the eight getters, so changing it
     * means changing all of them.
     */
    public BigDecimal getCashOpen() {
        return Util.getRoundedAmount(cashOpen, 2);
    }

    public void setCashOpen(BigDecimal cashOpen) {
        this.cashOpen = cashOpen;
    }

    public BigDecimal getCashClose() {
        return Util.getRoundedAmount(cashClose, 2);
    }

    public void setCashClose(BigDecimal cashClose) {
        this.cashClose = cashClose;
    }

    public BigDecimal getCashRefundAmount() {
        return Util.getRoundedAmount(cashRefundAmount, 2);
    }

    public void setCashRefundAmount(BigDecimal cashRefundAmount) {
        this.cashRefundAmount = cashRefundAmount;
    }

    public BigDecimal getCardRefundAmount() {
        return Util.getRoundedAmount(cardRefundAmount, 2);
    }

    public void setCardRefundAmount(BigDecimal cardRefundAmount) {
        this.cardRefundAmount = cardRefundAmount;
    }

    public BigDecimal getCashCancelAmount() {
        return Util.getRoundedAmount(cashCancelAmount, 2);
    }

    public void setCashCancelAmount(BigDecimal cashCancelAmount) {
        this.cashCancelAmount = cashCancelAmount;
    }

    public BigDecimal getCardCancelAmount() {
        return Util.getRoundedAmount(cardCancelAmount, 2);
    }

    public void setCardCancelAmount(BigDecimal cardCancelAmount) {
        this.cardCancelAmount = cardCancelAmount;
    }

    public BigDecimal getTotalCashAmount() {
        return Util.getRoundedAmount(totalCashAmount, 2);
    }

    public void setTotalCashAmount(BigDecimal totalCashAmount) {
        this.totalCashAmount = totalCashAmount;
    }

    public BigDecimal getTotalCardAmount() {
        return Util.getRoundedAmount(totalCardAmount, 2);
    }

    /**
     * Like every setter here, stores the reference as given, with no null check or rounding; only
     * the matching getter applies Util.getRoundedAmount.
     */
    public void setTotalCardAmount(BigDecimal totalCardAmount) {
        this.totalCardAmount = totalCardAmount;
    }
}
