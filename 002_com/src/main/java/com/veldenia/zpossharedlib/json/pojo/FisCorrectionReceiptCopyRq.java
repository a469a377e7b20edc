/*
 * Extends FisCorrectionRq with the identity of an issued document whose copy is wanted: issue
 * time, document number, shift document number, unique code and short unique code. Each field is
 * exposed to Gson under its own name. The accessors only store and return values.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FisCorrectionReceiptCopyRq extends FisCorrectionRq {

    @Expose
    @SerializedName("issuedAt")
    private Date issuedAt;

    @Expose
    @SerializedName("documentNumber")
    private Integer documentNumber;

    /**
     * shiftDocumentNumber sits beside documentNumber as a separate Integer. Nothing here derives
     * one from the other, and either one stays null, and so is left out of the JSON by default,
     * until set.
     */
    @Expose
    @SerializedName("shiftDocumentNumber")
    private Integer shiftDocumentNumber;


    @Expose
    @SerializedName("uniqueCode")
    private String uniqueCode;

    /**
     * The short code is a separate string. No method computes it from uniqueCode, so the caller
     * must set both.
     */
    @Expose
    @SerializedName("shortUniqueCode")
    private String shortUniqueCode;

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

    public String getShortUniqueCode() {
        return shortUniqueCode;
    }

    public void setShortUniqueCode(String shortUniqueCode) {
        this.shortUniqueCode = shortUniqueCode;
    }

    public Integer getShiftDocumentNumber() {
        return shiftDocumentNumber;
    }

    public void setShiftDocumentNumber(Integer shiftDocumentNumber) {
        this.shiftDocumentNumber = shiftDocumentNumber;
    }
}
