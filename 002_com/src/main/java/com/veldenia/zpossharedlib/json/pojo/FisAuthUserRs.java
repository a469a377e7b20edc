package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Сообщение ответ, базируется на стандартном ответе.*/
public class FisAuthUserRs extends FisBaseAdminRs {

    /**
     * Stays null when the response has no cashierInfo key; callers must check before use.
     */
    @SerializedName("cashierInfo")
    @Expose
    private CashierInfo cashierInfo = null;

    /**
     * Информация о кассире, который проходит авторизацию.
     * @return элемент типа {@link CashierInfo}
     */
    public CashierInfo getCashierInfo() {
        return cashierInfo;
    }

    /**
     * Информация о кассире, который проходит авторизацию.
     * @param cashierInfo элемент типа {@link CashierInfo}
     */
    public void setCashierInfo(CashierInfo cashierInfo) {
        this.cashierInfo = cashierInfo;
    }
}
