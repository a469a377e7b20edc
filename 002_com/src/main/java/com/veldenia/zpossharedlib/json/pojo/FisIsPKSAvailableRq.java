package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sends the RegisterInfo under the key "registerInfo". This class has no superclass beyond Object.
 */
public class FisIsPKSAvailableRq {

    @Expose
    @SerializedName("registerInfo")
    private RegisterInfo registerInfo;

    public RegisterInfo getRegisterInfo() {
        return registerInfo;
    }

    public void setRegisterInfo(RegisterInfo registerInfo) {
        this.registerInfo = registerInfo;
    }
}
