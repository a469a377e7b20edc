package com.dorvovan.oaf.apiv3.emv;

/**
 * Where a tag value is read from.
 */
public enum EmvDataSourceEnum {
    /**
     * Chooses whether getTlv reads the card's value or the kernel's.
     */
    FROM_CARD,
    FROM_KERNEL
}
