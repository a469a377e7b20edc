package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Request for a receipt copy of a sale. It carries every sale field plus the identifiers of the
 * receipt already issued, so the copy repeats the original ticket data.
 */
public class FisSaleReceiptCopyRq extends FisSaleRq {
    /**
     * Time when the check was printed.
     */
    @SerializedName("issuedAt")
    @Expose
    private Date issuedAt;
    /**
     * The sequence number of the receipt ticket.
     */
    @SerializedName("documentNumber")
    @Expose
    private Integer documentNumber;
    /**
     * The unique ticket identifier assigned by the fiscal registrar.
     */
    @SerializedName("uniqueCode")
    @Expose
    private String uniqueCode;
    /**
     * The short printable value of the uniqueCode.
     */
    @SerializedName("shortUniqueCode")
    @Expose
    private String shortUniqueCode;
    /**
     * The sequence number of the document in the shift.
     */
    @SerializedName("shiftDocumentNumber")
    @Expose
    private Integer shiftDocumentNumber;

    /**
     * Returned as stored; these receipt fields are never rounded or converted.
     */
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
