package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps a single FiscalerInfo, exposed to Gson under the key "fiscalerInfo".
 */
public class FisGetFiscalerInfoRs extends Printable {

    @Expose
    @SerializedName("fiscalerInfo")
    private FiscalerInfo fiscalerInfo;

    public FiscalerInfo getFiscalerInfo() {
        return fiscalerInfo;
    }

    public void setFiscalerInfo(FiscalerInfo fiscalerInfo) {
        this.fiscalerInfo = fiscalerInfo;
    }

}
