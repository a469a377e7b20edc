/*
 * A three-way print choice: PRINT, NO_PRINT or SUCCESS_CHECK_NO_PRINT.
 */
package com.veldenia.zposextlib.ipc;

public enum PrintCard {

    PRINT,
    NO_PRINT,
    SUCCESS_CHECK_NO_PRINT,
}
