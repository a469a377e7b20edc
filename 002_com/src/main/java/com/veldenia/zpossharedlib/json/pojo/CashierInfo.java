package com.veldenia.zpossharedlib.json.pojo;

/**
 * Cashier data in the user authorization response (FisAuthUserRs).
 */
public class CashierInfo extends Printable {
}
