package com.dorvovan.oaf.apiv3.emv;

/**
 * Contactless schemes a transaction accepts; the bit of each is 1 << ordinal.
 */
public enum QpassEnum {
    /**
     * Append only: QPBOC is bit 0x01 and JCB is bit 0x20; reordering moves every bit.
     */
    QPBOC,
    PAYWAVE,
    PAYPASS,
    AMEX,
    DISCOVER,
    JCB
}
