package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Carries the crypto token information together with a FisError in one response. Nothing links the
 * two, so a reader must check each one for null.
 */
public class FisGetCryptoTokenInfoRs extends Printable {

    @Expose
    @SerializedName("cryptoTokenInfo")
    private CryptoTokenInfo cryptoTokenInfo;

    @Expose
    @SerializedName("fisError")
    private FisError fisError;

    public CryptoTokenInfo getCryptoTokenInfo() {
        return cryptoTokenInfo;
    }

    public void setCryptoTokenInfo(CryptoTokenInfo cryptoTokenInfo) {
        this.cryptoTokenInfo = cryptoTokenInfo;
    }

    public FisError getFisError() {
        return fisError;
    }

    public void setFisError(FisError fisError) {
        this.fisError = fisError;
    }

}
