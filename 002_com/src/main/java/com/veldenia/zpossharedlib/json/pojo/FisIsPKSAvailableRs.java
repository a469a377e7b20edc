package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.urc.Severity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Carries the same four values as FisError, namely string id, parameter array, urc code and
 * severity, but as flat fields of the response rather than as a nested FisError object. Code
 * reading this response takes the error details directly from it.
 */
public class FisIsPKSAvailableRs extends Printable {


    @Expose
    @SerializedName("stringId")
    private Integer stringId;

    @Expose
    @SerializedName("paramList")
    private String[] paramList;

    @Expose
    @SerializedName("urcCode")
    private Integer urcCode;

    @Expose
    @SerializedName("severity")
    private Severity severity;


    public Integer getStringId() {
        return stringId;
    }

    public void setStringId(Integer stringId) {
        this.stringId = stringId;
    }

    /**
     * It returns the stored array itself, so a caller that edits its elements changes this
     * response too.
     */
    public String[] getParamList() {
        return paramList;
    }

    public void setParamList(String[] paramList) {
        this.paramList = paramList;
    }

    public Integer getUrcCode() {
        return urcCode;
    }

    public void setUrcCode(Integer urcCode) {
        this.urcCode = urcCode;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }
}
