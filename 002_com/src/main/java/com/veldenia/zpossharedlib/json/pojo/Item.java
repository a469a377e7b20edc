package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Single position of a sale or refund. Getters round money to 2 places and quantity to 3 places,
 * while the stored fields keep full precision.
 */
public class Item extends Printable {
    /**
     * The alphanumeric identifier of the service.
     */
    @SerializedName("code")
    @Expose
    private String code;
    /**
     * The numerical identifier of the service.
     */
    @SerializedName("barCode")
    @Expose
    private String barCode;
    /**
     * The name of the supplied service.
     */
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * The quantity of the supplied service.
     */
    @SerializedName("quantity")
    @Expose
    private BigDecimal quantity;
    /**
     * Amount of charge for the service supplied without taking into account discounts and surcharges.
     */
    @SerializedName("rawAmount")
    @Expose
    private BigDecimal rawAmount;
    /**
     * The amount of discount is indicated in currency.
     */
    @SerializedName("discountAmount")
    @Expose
    private BigDecimal discountAmount;
    /**
     * Discount or surcharge in monetary form.
     */
    @SerializedName("discountValue")
    @Expose
    private BigDecimal discountValue;
    /**
     * Serialized under the key "GTINtag"; the getter and setter keep the same spelling, so changes
     * must match the key.
     */
    @SerializedName("GTINtag")
    @Expose
    private Integer gTINtag;
    /**
     * The amount of the markup is expressed in currency.
     */
    @SerializedName("marginAmount")
    @Expose
    private BigDecimal marginAmount;
    /**
     * Surcharge in monetary form.
     */
    @SerializedName("marginValue")
    @Expose
    private BigDecimal marginValue;
    /**
     * Amount of charge for the service provided, taking into account discounts and surcharges.
     */
    @SerializedName("amount")
    @Expose
    private BigDecimal amount;
    /**
     * Structure that describes taxes.
     */
    @SerializedName("tax")
    @Expose
    private Tax tax;
    /**
     * Section for other goods and services.
     */
    @SerializedName("section")
    @Expose
    private String section;
    /**
     * The unit of measurement of services.
     */
    @SerializedName("measure")
    @Expose
    private Integer measure;
    /**
     * Product type value.
     */
    @SerializedName("productType")
    @Expose
    private Integer productType;
    /**
     * Identification code for marking products.
     */
    @SerializedName("markCode")
    @Expose
    private String markCode;
    /**
     * Service cost in monetary value.
     */
    @SerializedName("value")
    @Expose
    private BigDecimal value;


    public String getMarkCode() {
        return markCode;
    }

    public void setMarkCode(String markCode) {
        this.markCode = markCode;
    }

    public BigDecimal getDiscountAmount() {
        return Util.getRoundedAmount(discountAmount, 2);
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getRawAmount() {
        return Util.getRoundedAmount(rawAmount, 2);
    }

    public void setRawAmount(BigDecimal rawAmount) {
        this.rawAmount = rawAmount;
    }

    /**
     * Quantity rounds to 3 decimal places, unlike money, so 1.23456 becomes 1.235 under half-up
     * rounding.
     */
    public BigDecimal getQuantity() {
        return Util.getRoundedAmount(quantity, 3);
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getAmount() {
        return Util.getRoundedAmount(amount, 2);
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Integer getGTINtag() {
        return gTINtag;
    }

    public void setGTINtag(Integer gTINtag) {
        this.gTINtag = gTINtag;
    }

    /**
     * Service cost rounded to 2 places, like amount and rawAmount.
     */
    public BigDecimal getValue() {
        return Util.getRoundedAmount(value, 2);
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Discount and margin values and margin amount are returned unrounded, unlike discountAmount.
     */
    public BigDecimal getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(BigDecimal discountValue) {
        this.discountValue = discountValue;
    }

    public BigDecimal getMarginValue() {
        return marginValue;
    }

    public void setMarginValue(BigDecimal marginValue) {
        this.marginValue = marginValue;
    }

    public BigDecimal getMarginAmount() {
        return marginAmount;
    }

    public void setMarginAmount(BigDecimal marginAmount) {
        this.marginAmount = marginAmount;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Tax getTax() {
        return tax;
    }

    public void setTax(Tax tax) {
        this.tax = tax;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Integer getMeasure() {
        return measure;
    }

    public void setMeasure(Integer measure) {
        this.measure = measure;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }
}
