package com.dorvovan.oaf.apiv3.emv;

/**
 * Contactless path the card took.
 */
public enum EmvModeEnum {
    /**
     * Declaration order fixes the ordinals: UNDEF is 0 and LEGACY is 3.
     */
    UNDEF,
    EMV,
    MSD,
    LEGACY
}
