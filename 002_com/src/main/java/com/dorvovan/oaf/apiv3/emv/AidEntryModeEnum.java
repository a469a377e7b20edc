package com.dorvovan.oaf.apiv3.emv;

/**
 * Interfaces an AID is used on. The ordinal is the value stored in tag DF23 (1 contact, 2 contactless, other both).
 */
public enum AidEntryModeEnum {
    /**
     * Ordinal 0 falls under "other" in DF23, so this means both; keep the order.
     */
    AID_ENTRY_CONTACT_CONTACTLESS,
    AID_ENTRY_CONTACT,
    AID_ENTRY_CONTACTLESS
}
