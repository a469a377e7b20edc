/*
 * Extends FisBaseReportRq with openDt, the only field this class adds, which Gson writes under the
 * key "openDt".
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FisCloseBatchRq extends FisBaseReportRq {

    @Expose
    @SerializedName("openDt")
    private Date openDt;

    public Date getOpenDt() {
        return openDt;
    }

    public void setOpenDt(Date openDt) {
        this.openDt = openDt;
    }

}
