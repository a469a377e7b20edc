/*
 * Three constants, serialized by Gson under their own names.
 */
package com.veldenia.zpossharedlib.json.pojo;

public enum Flag {
    RECEIPT_COPY,
    PRINT_TAX,
    PRINT_TAX_FOR_POSITION
}
