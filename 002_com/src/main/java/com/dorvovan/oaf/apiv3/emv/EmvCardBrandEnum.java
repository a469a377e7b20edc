package com.dorvovan.oaf.apiv3.emv;

/**
 * Contactless card brand; the ordinal is the brand number given to the kernel.
 */
public enum EmvCardBrandEnum {
    /**
     * Append new brands at the end; reordering changes every brand number.
     */
    PAYPASS,
    PAYWAVE,
    JCB,
    EXPRESSPAY,
    DISCOVER,
    UNIONPAY,
    MIR,
    RUPAY,
    PURE
}
