/*
 * Response body that Gson reads from or writes to JSON, carrying an id, an optional error object,
 * the issue time, document and shift numbers, unique codes and a list of string flags. Every field
 * is reached through a plain getter and setter with no checks. Several response classes derive
 * from it and add no fields, so they share exactly this JSON shape.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class FisBaseRs extends Printable {

    /**
     * A string of the same type as the flags entries, for callers that test a response with
     * getFlags().contains(...). Because getFlags can return null, that test needs a null check
     * first.
     */
    public static final String FLAG_RECEIPT_SEND_TO_EMAIL = "RECEIPT_SEND_TO_EMAIL";

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("fisError")
    private FisError fisError;

    @Expose
    @SerializedName("issuedAt")
    private Date issuedAt;

    @Expose
    @SerializedName("documentNumber")
    private Integer documentNumber;

    @Expose
    @SerializedName("uniqueCode")
    private String uniqueCode;

    @Expose
    @SerializedName("shortUniqueCode")
    private String shortUniqueCode;

    @Expose
    @SerializedName("shiftDocumentNumber")
    private Integer shiftDocumentNumber;

    /**
     * Gson leaves this null when the JSON has no flags key, so the getter returns null rather than
     * an empty list in that case.
     */
    @Expose
    @SerializedName("flags")
    private List<String> flags = null;


    public List<String> getFlags() {
        return flags;
    }

    public void setFlags(List<String> flags) {
        this.flags = flags;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public FisError getFisError() {
        return fisError;
    }

    public void setFisError(FisError fisError) {
        this.fisError = fisError;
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
