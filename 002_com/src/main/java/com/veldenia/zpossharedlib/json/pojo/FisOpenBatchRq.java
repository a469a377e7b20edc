/*
 * Extends FisBaseRq with one free-text field, infoMessages, stored and returned unchanged.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FisOpenBatchRq extends FisBaseRq {

    @Expose
    @SerializedName("infoMessages")
    private String infoMessages;

    public String getInfoMessages() {
        return infoMessages;
    }

    public void setInfoMessages(String infoMessages) {
        this.infoMessages = infoMessages;
    }

}
