package com.dorvovan.oaf.apiv3.emv;

/**
 * Card interface of a transaction; the ordinal is the kernel channel.
 */
public enum EmvChannelTypeEnum {
    /**
     * FROM_ICC must stay first: its ordinal 0 is the contact channel.
     */
    FROM_ICC,
    FROM_PICC
}
