package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Amount getters here use the one-argument Util.getRoundedAmount, unlike the request class which
 * passes an explicit scale of 2.
 */
public class FisBaseReportRs extends FisBaseRs {

    @SerializedName("documentCount")
    @Expose
    private Integer documentCount;

    @SerializedName("firstDocumentNumber")
    @Expose
    private Integer firstDocumentNumber;

    @SerializedName("lastDocumentNumber")
    @Expose
    private Integer lastDocumentNumber;

    /**
     * Gson parses this Date with its configured date format, so the format must match what the
     * server sends.
     */
    @SerializedName("openDt")
    @Expose
    private Date openDt;

    @SerializedName("docCountToSend")
    @Expose
    private Integer docCountToSend;

    /**
     * Общая сумма чеков продажи.
     */
    @SerializedName("totalAmount")
    @Expose
    private BigDecimal totalAmount;

    /**
     * Сумма чеков продажи которые оплачены картой.
     */
    @SerializedName("cardAmount")
    @Expose
    private BigDecimal cardAmount;

    /**
     * Сумма чеков продажи которые оплачены наличными.
     */
    @SerializedName("cashAmount")
    @Expose
    private BigDecimal cashAmount;

    /**
     * Количество чеков возврата.
     */
    @SerializedName("refundCount")
    @Expose
    private Integer refundCount;

    /**
     * Общая сумма чеков возврата.
     */
    @SerializedName("refundAmount")
    @Expose
    private BigDecimal refundAmount;

    /**
     * Количество чеков внесения.
     */
    @SerializedName("depositCount")
    @Expose
    private Integer depositCount;

    /**
     * Общая сумма чеков внесения.
     */
    @SerializedName("depositAmount")
    @Expose
    private BigDecimal depositAmount;

    /**
     * Количество чеков выемки.
     */
    @SerializedName("withdrawCount")
    @Expose
    private Integer withdrawCount;

    /**
     * Общая сумма чеков выемки.
     */
    @SerializedName("withdrawAmount")
    @Expose
    private BigDecimal withdrawAmount;

    /**
     * Количество чеков аннулирования.
     */
    @SerializedName("cancelCount")
    @Expose
    private Integer cancelCount;

    /**
     * Общая сумма чеков аннулирования(Отмена чеков продажи).
     */
    @SerializedName("cancelAmount")
    @Expose
    private BigDecimal cancelAmount;

    @SerializedName("cancellationCount")
    @Expose
    private Integer cancellationCount;

    @SerializedName("cancellationAmount")
    @Expose
    private BigDecimal cancellationAmount;

    /**
     * Сумма чеков предоплаты.
     */
    @SerializedName("prepaymentAmount")
    @Expose
    private BigDecimal prepaymentAmount;

    /**
     * Сумма последующей оплаты.
     */
    @SerializedName("creditAmount")
    @Expose
    private BigDecimal creditAmount;

    /**
     * Unlike most amounts in this class, cashlessAmount has no rounding in its getter.
     */
    @SerializedName("cashlessAmount")
    @Expose
    private BigDecimal cashlessAmount;

    /**
     * Общая сумма бонусных операций.
     */
    @SerializedName("bonusAmount")
    @Expose
    private BigDecimal bonusAmount;

    /**
     * Количество чеков коррекции.
     */
    @SerializedName("correctionCount")
    @Expose
    private Integer correctionCount;

    /**
     * Общая сумма коррекции.
     */
    @SerializedName("correctionAmount")
    @Expose
    private BigDecimal correctionAmount;

    /**
     * Сумма коррекции которая оплачена картой.
     */
    @SerializedName("correctionCardAmount")
    @Expose
    private BigDecimal correctionCardAmount;

    /**
     * Сумма коррекции которая оплачена наличными.
     */
    @SerializedName("correctionCashAmount")
    @Expose
    private BigDecimal correctionCashAmount;

    /**
     * Сумма коррекции которая оплачена предоплатой.
     */
    @SerializedName("correctionPrepaymentAmount")
    @Expose
    private BigDecimal correctionPrepaymentAmount;

    /**
     * Сумма коррекции которая оплачена последующей оплатой.
     */
    @SerializedName("correctionCreditAmount")
    @Expose
    private BigDecimal correctionCreditAmount;

    /**
     * Сумма коррекции которая оплачена бонусами.
     */
    @SerializedName("correctionBonusAmount")
    @Expose
    private BigDecimal correctionBonusAmount;


    /**
     * Сумма операции возврата оплаченная картой.
     */
    @SerializedName("refundCardAmount")
    @Expose
    private BigDecimal refundCardAmount;

    /**
     * Сумма операции возврата оплаченная наличными.
     */
    @SerializedName("refundCashAmount")
    @Expose
    private BigDecimal refundCashAmount;

    /**
     * Сумма операции возврата оплаченная предоплатой.
     */
    @SerializedName("refundPrepaymentAmount")
    @Expose
    private BigDecimal refundPrepaymentAmount;

    /**
     * Сумма операции возврата оплаченная последующей оплатой.
     */
    @SerializedName("refundCreditAmount")
    @Expose
    private BigDecimal refundCreditAmount;

    /**
     * Сумма операции возврата оплаченная бонусами.
     */
    @SerializedName("refundBonusAmount")
    @Expose
    private BigDecimal refundBonusAmount;


    /**
     * Сумма операции отмены оплаченная картой.
     */
    @SerializedName("cancelCardAmount")
    @Expose
    private BigDecimal cancelCardAmount;

    /**
     * Сумма операции отмены оплаченная наличными.
     */
    @SerializedName("cancelCashAmount")
    @Expose
    private BigDecimal cancelCashAmount;

    /**
     * Сумма операции отмены оплаченная предоплатой.
     */
    @SerializedName("cancelPrepaymentAmount")
    @Expose
    private BigDecimal cancelPrepaymentAmount;

    /**
     * Сумма операции отмены оплаченная последующей оплатой.
     */
    @SerializedName("cancelCreditAmount")
    @Expose
    private BigDecimal cancelCreditAmount;

    /**
     * Сумма операции отмены оплаченная бонусами.
     */
    @SerializedName("cancelBonusAmount")
    @Expose
    private BigDecimal cancelBonusAmount;

    /**
     * Информация по налогам и сборам продажи.
     */
    @SerializedName("saleTax")
    @Expose
    private List<Tax> saleTaxList = null;

    /**
     * Информация по налогам и сборам возврата.
     */
    @SerializedName("refundTax")
    @Expose
    private List<Tax> refundTaxList = null;

    /**
     * Информация по налогам и сбора коррекции.
     */
    @SerializedName("correctionTax")
    @Expose
    private List<Tax> correctionTaxList = null;

    /**
     * Информация по налогам и сбора отмены.
     */
    @SerializedName("cancelTax")
    @Expose
    private List<Tax> cancelTaxList = null;

    /**
     * 3-х значный код валюты ISO 4217.
     */
    @SerializedName("currency")
    @Expose
    private String currency;





    /**
     * cancellationCount and cancellationAmount are separate fields from cancelCount and
     * cancelAmount, with their own JSON keys.
     */
    public Integer getCancellationCount() {
        return cancellationCount;
    }

    public void setCancellationCount(Integer cancellationCount) {
        this.cancellationCount = cancellationCount;
    }

    public BigDecimal getCancellationAmount() {
        // This amount is returned unrounded, unlike cancelAmount.
        return cancellationAmount;
    }

    public void setCancellationAmount(BigDecimal cancellationAmount) {
        this.cancellationAmount = cancellationAmount;
    }

    public Date getOpenDt() {
        return openDt;
    }

    public void setOpenDt(Date openDt) {
        this.openDt = openDt;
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

    public Integer getDocCountToSend() {
        return docCountToSend;
    }

    public void setDocCountToSend(Integer docCountToSend) {
        this.docCountToSend = docCountToSend;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * @return Общая сумма чеков продажи.
     */
    public BigDecimal getTotalAmount() {
        // The rounding in this getter applies on every read; the raw field keeps the full value
        // received or set.
        return Util.getRoundedAmount(totalAmount);
    }

    public void setTotalAmount(BigDecimal value) {
        totalAmount = value;
    }

    /**
     * @return Сумма чеков продажи которые оплачены картой.
     */
    public BigDecimal getCardAmount() {
        return Util.getRoundedAmount(cardAmount);
    }

    public void setCardAmount(BigDecimal value) {
        cardAmount = value;
    }

    /**
     * @return Сумма чеков продажи которые оплачены наличными.
     */
    public BigDecimal getCashAmount() {
        return Util.getRoundedAmount(cashAmount);
    }

    public void setCashAmount(BigDecimal value) {
        cashAmount = value;
    }

    /**
     * @return Количество чеков возврата.
     */
    public Integer getRefundCount() {
        return refundCount;
    }

    public void setRefundCount(Integer refundCount) {
        this.refundCount = refundCount;
    }

    /**
     * @return Общая сумма чеков возврата.
     */
    public BigDecimal getRefundAmount() {
        return Util.getRoundedAmount(refundAmount);
    }

    public void setRefundAmount(BigDecimal value) {
        refundAmount = value;
    }

    /**
     * @return Количество чеков внесения.
     */
    public Integer getDepositCount() {
        return depositCount;
    }

    public void setDepositCount(Integer depositCount) {
        this.depositCount = depositCount;
    }

    /**
     * @return Общая сумма чеков внесения.
     */
    public BigDecimal getDepositAmount() {
        return Util.getRoundedAmount(depositAmount);
    }

    public void setDepositAmount(BigDecimal value) {
        depositAmount = value;
    }

    /**
     * @return Количество чеков выемки.
     */
    public Integer getWithdrawCount() {
        return withdrawCount;
    }

    public void setWithdrawCount(Integer withdrawCount) {
        this.withdrawCount = withdrawCount;
    }

    /**
     * @return Общая сумма чеков выемки.
     */
    public BigDecimal getWithdrawAmount() {
        return Util.getRoundedAmount(withdrawAmount);
    }

    public void setWithdrawAmount(BigDecimal value) {
        withdrawAmount = value;
    }

    /**
     * @return Количество чеков аннулирования.
     */
    public Integer getCancelCount() {
        return cancelCount;
    }

    public void setCancelCount(Integer cancelsCount) {
        this.cancelCount = cancelsCount;
    }

    /**
     * @return Общая сумма чеков аннулирования(Отмена чеков продажи).
     */
    public BigDecimal getCancelAmount() {
        return Util.getRoundedAmount(cancelAmount);
    }

    public void setCancelAmount(BigDecimal value) {
        cancelAmount = value;
    }

    /**
     * @return Сумма чеков предоплаты.
     */
    public BigDecimal getPrepaymentAmount() {
        return Util.getRoundedAmount(prepaymentAmount);
    }

    public void setPrepaymentAmount(BigDecimal value) {
        prepaymentAmount = value;
    }

    /**
     * @return Сумма последующей оплаты.
     */
    public BigDecimal getCreditAmount() {
        return Util.getRoundedAmount(creditAmount);
    }

    public void setCreditAmount(BigDecimal value) {
        creditAmount = value;
    }

    /**
     * @return Общая сумма бонусных операций.
     */
    public BigDecimal getBonusAmount() {
        return Util.getRoundedAmount(bonusAmount);
    }

    public void setBonusAmount(BigDecimal value) {
        bonusAmount = value;
    }

    /**
     * @return Информация по налогам и сборам продаж за смену.
     */
    public List<Tax> getSaleTax() {
        // Returns the stored list itself, so changes a caller makes to it change this object.
        return saleTaxList;
    }

    /**
     * Информация по налогам и сборам продаж за смену.
     * @param value список элементов типа {@link Tax}
     */
    public void setSaleTax(List<Tax> value) {
        this.saleTaxList = value;
    }

    /**
     * @return Сумма операции возврата оплаченная картой.
     */
    public BigDecimal getRefundCardAmount() {
        return Util.getRoundedAmount(refundCardAmount);
    }

    public void setRefundCardAmount(BigDecimal value) {
        this.refundCardAmount = value;
    }

    /**
     * @return Сумма операции возврата оплаченная наличными.
     */
    public BigDecimal getRefundCashAmount() {
        return Util.getRoundedAmount(refundCashAmount);
    }

    public void setRefundCashAmount(BigDecimal value) {
        this.refundCashAmount = value;
    }

    /**
     * @return Сумма операции возврата оплаченная предоплатой.
     */
    public BigDecimal getRefundPrepaymentAmount() {
        return Util.getRoundedAmount(refundPrepaymentAmount);
    }

    public void setRefundPrepaymentAmount(BigDecimal value) {
        this.refundPrepaymentAmount = value;
    }

    /**
     * @return Сумма операции возврата оплаченная последующей оплатой.
     */
    public BigDecimal getRefundCreditAmount() {
        return Util.getRoundedAmount(refundCreditAmount);
    }

    public void setRefundCreditAmount(BigDecimal value) {
        this.refundCreditAmount = value;
    }

    /**
     * @return Сумма операции возврата оплаченная бонусами.
     */
    public BigDecimal getRefundBonusAmount() {
        return Util.getRoundedAmount(refundBonusAmount);
    }

    public void setRefundBonusAmount(BigDecimal value) {
        this.refundBonusAmount = value;
    }

    /**
     * @return Информация по налогам и сборам возвратов за смену.
     */
    public List<Tax> getRefundTax() {
        return refundTaxList;
    }

    /**
     * Информация по налогам и сборам возвратов за смену.
     * @param value список элементов типа {@link Tax}
     */
    public void setRefundTax(List<Tax> value) {
        refundTaxList = value;
    }

    /**
     * @return Сумма операции отмены оплаченная картой.
     */
    public BigDecimal getCancelCardAmount() {
        return Util.getRoundedAmount(cancelCardAmount);
    }

    public void setCancelCardAmount(BigDecimal value) {
        this.cancelCardAmount = value;
    }

    /**
     * @return Сумма операции отмены оплаченная наличными.
     */
    public BigDecimal getCancelCashAmount() {
        return Util.getRoundedAmount(cancelCashAmount);
    }

    public void setCancelCashAmount(BigDecimal value) {
        this.cancelCashAmount = value;
    }

    /**
     * @return Сумма операции отмены оплаченная предоплатой.
     */
    public BigDecimal getCancelPrepaymentAmount() {
        return Util.getRoundedAmount(cancelPrepaymentAmount);
    }

    public void setCancelPrepaymentAmount(BigDecimal value) {
        this.cancelPrepaymentAmount = value;
    }

    /**
     * @return Сумма операции отмены оплаченная последующей оплатой.
     */
    public BigDecimal getCancelCreditAmount() {
        return Util.getRoundedAmount(cancelCreditAmount);
    }

    public void setCancelCreditAmount(BigDecimal value) {
        this.cancelCreditAmount = value;
    }

    /**
     * @return Сумма операции отмены оплаченная бонусами.
     */
    public BigDecimal getCancelBonusAmount() {
        return Util.getRoundedAmount(cancelBonusAmount);
    }

    public void setCancelBonusAmount(BigDecimal value) {
        this.cancelBonusAmount = value;
    }

    /**
     * @return Информация по налогам и сборам отмены чеков продажи за смену.
     */
    public List<Tax> getCancelTax() {
        return cancelTaxList;
    }

    /**
     * Информация по налогам и сборам отмены чеков продажи за смену.
     * @param value список элементов типа {@link Tax}
     */
    public void setCancelTax(List<Tax> value) {
        this.cancelTaxList = value;
    }

    /**
     * @return Количество чеков коррекции.
     */
    public Integer getCorrectionCount() {
        return correctionCount;
    }

    public void setCorrectionCount(Integer value) {
        this.correctionCount = value;
    }

    /**
     * @return Общая сумма коррекции.
     */
    public BigDecimal getCorrectionAmount() {
        // All correction amounts are returned unrounded, unlike the refund and cancel amounts, so
        // their scale depends on the source.
        return correctionAmount;
    }

    public void setCorrectionAmount(BigDecimal value) {
        this.correctionAmount = value;
    }

    /**
     * @return Сумма коррекции оплаченная картой.
     */
    public BigDecimal getCorrectionCardAmount() {
        return correctionCardAmount;
    }

    public void setCorrectionCardAmount(BigDecimal value) {
        this.correctionCardAmount = value;
    }

    /**
     * @return Сумма коррекции оплаченная наличными.
     */
    public BigDecimal getCorrectionCashAmount() {
        return correctionCashAmount;
    }

    public void setCorrectionCashAmount(BigDecimal value) {
        this.correctionCashAmount = value;
    }

    /**
     * @return Сумма коррекции оплаченная предоплатой.
     */
    public BigDecimal getCorrectionPrepaymentAmount() {
        return correctionPrepaymentAmount;
    }

    public void setCorrectionPrepaymentAmount(BigDecimal value) {
        this.correctionPrepaymentAmount = value;
    }

    /**
     * @return Сумма коррекции оплаченная последующей оплатой.
     */
    public BigDecimal getCorrectionCreditAmount() {
        return correctionCreditAmount;
    }

    public void setCorrectionCreditAmount(BigDecimal value) {
        this.correctionCreditAmount = value;
    }

    /**
     * @return Сумма коррекции оплаченная бонусами.
     */
    public BigDecimal getCorrectionBonusAmount() {
        return correctionBonusAmount;
    }

    public void setCorrectionBonusAmount(BigDecimal value) {
        this.correctionBonusAmount = value;
    }

    /**
     * @return Информация по налогам и сборам коррекция за смену.
     */
    public List<Tax> getCorrectionTax() {
        return correctionTaxList;
    }

    /**
     * Информация по налогам и сборам коррекция за смену.
     * @param value список элементов типа {@link Tax}
     */
    public void setCorrectionTax(List<Tax> value) {
        this.correctionTaxList = value;
    }

    public BigDecimal getCashlessAmount() {
        // Returned as stored, without the rounding most other amounts get.
        return cashlessAmount;
    }

    public void setCashlessAmount(BigDecimal cashlessAmount) {
        this.cashlessAmount = cashlessAmount;
    }


}
