/*
 * Extends FisBaseRs with the batch open time and info messages. Gson writes the Date using the
 * format set on its Gson instance. Both fields remain null until set.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FisOpenBatchRs extends FisBaseRs {

    @Expose
    @SerializedName("openDt")
    private Date openDt;

    @Expose
    @SerializedName("infoMessages")
    private String infoMessages;


    public Date getOpenDt() {
        return openDt;
    }

    public void setOpenDt(Date openDt) {
        this.openDt = openDt;
    }

    public String getInfoMessages() {
        return infoMessages;
    }

    public void setInfoMessages(String infoMessages) {
        this.infoMessages = infoMessages;
    }

}
