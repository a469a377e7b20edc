package com.dorvovan.libpboc.callback;

/**
 * Card number to confirm.
 */
public class ConfirmCardNoInfo {
    private String cardNo;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
