/*
 * Carries the informational messages returned with a crypto token authorization, on top of the
 * fields inherited from FisBaseAdminRs; Gson maps the field by name.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Ответ на авторизацию криптотокена.*/
public class FisAuthCryptoTokenRs extends FisBaseAdminRs {
    /**
     * Информационные сообщения.
     */
    @SerializedName("infoMessages")
    @Expose
    private String infoMessages;

    public String getInfoMessages(){
        return infoMessages;
    }

    public void setInfoMessages(String infoMessages){
        this.infoMessages = infoMessages;
    }

}
