/*
 * Describes an error as four Gson-exposed values: a urc code, a string id, a parameter array and a
 * Severity. The accessors only store and return these values. Nothing here looks up text for
 * stringId or fills paramList into it.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.veldenia.zpossharedlib.urc.Severity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FisError extends Printable {

    @Expose
    @SerializedName("urcCode")
    private Integer urcCode;

    @Expose
    @SerializedName("stringId")
    private Integer stringId;

    /**
     * The setter keeps the array it is given, and the getter returns that same array. Changing its
     * elements afterwards changes this error as well.
     */
    @Expose
    @SerializedName("paramList")
    private String[] paramList;

    @Expose
    @SerializedName("severity")
    private Severity severity;

    public Integer getUrcCode() {
        return urcCode;
    }

    public void setUrcCode(Integer urcCode) {
        this.urcCode = urcCode;
    }

    public Integer getStringId() {
        return stringId;
    }

    public void setStringId(Integer stringId) {
        this.stringId = stringId;
    }

    public String[] getParamList() {
        return paramList;
    }

    public void setParamList(String[] paramList) {
        this.paramList = paramList;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

}
