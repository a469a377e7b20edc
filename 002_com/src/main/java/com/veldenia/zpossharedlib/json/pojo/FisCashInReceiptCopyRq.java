/*
 * Cash-in request extended with the identifiers of an issued document: issue time, document
 * number, unique code, short unique code and shift document number. Gson serializes them together
 * with whatever FisCashInRq and its supertypes declare. Each field has a plain getter and setter.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FisCashInReceiptCopyRq extends FisCashInRq {

    /**
     * These keys repeat names used in FisBaseRs, and Gson rejects a hierarchy declaring a
     * serialized name twice.
     */
    @Expose
    @SerializedName("issuedAt")
    private Date issuedAt;

    @Expose
    @SerializedName("documentNumber")
    private Integer documentNumber;

    @Expose
    @SerializedName("uniqueCode")
    private String uniqueCode;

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


    /**
     * This field is declared after the accessors above, but Gson still includes it because
     * placement in the class body does not affect serialization.
     */
    @Expose
    @SerializedName("shortUniqueCode")
    private String shortUniqueCode;

    public String getShortUniqueCode() {
        return shortUniqueCode;
    }

    public void setShortUniqueCode(String shortUniqueCode) {
        this.shortUniqueCode = shortUniqueCode;
    }

    @Expose
    @SerializedName("shiftDocumentNumber")
    private Integer shiftDocumentNumber;

    public Integer getShiftDocumentNumber() {
        return shiftDocumentNumber;
    }

    public void setShiftDocumentNumber(Integer shiftDocumentNumber) {
        this.shiftDocumentNumber = shiftDocumentNumber;
    }

}
