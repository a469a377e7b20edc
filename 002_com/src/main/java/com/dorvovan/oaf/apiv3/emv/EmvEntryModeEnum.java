package com.dorvovan.oaf.apiv3.emv;

/**
 * Card interface of a transaction; the ordinal is the kernel channel.
 */
public enum EmvEntryModeEnum {
    /**
     * Keep the order: ordinal 0 is contact, as with EmvChannelTypeEnum.FROM_ICC.
     */
    EMV_ENTRY_MODE_CONTACT,
    EMV_ENTRY_MODE_CONTACTLESS
}
