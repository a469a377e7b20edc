/*
 * Adds a unique code and the fiscal document as a hex string to FisBaseAdminRs. This class holds
 * the hex text as given and neither parses nor checks it.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FisLastFiscalDocRs extends FisBaseAdminRs {


    @Expose
    @SerializedName("uniqueCode")
    private String uniqueCode;

    @Expose
    @SerializedName("fiscalDocumentHex")
    private String fiscalDocumentHex;

    public String getFiscalDocumentHex() {
        return fiscalDocumentHex;
    }

    public void setFiscalDocumentHex(String fiscalDocumentHex) {
        this.fiscalDocumentHex = fiscalDocumentHex;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

}
