package com.dorvovan.oaf.apiv3.emv;

/**
 * Flow of an EmvHandler transaction.
 */
public enum EmvTransFlowEnum {
    /**
     * Declaration order fixes the ordinals: FULL 0, SIMPLE 1, QPASS 2.
     */
    FULL,
    SIMPLE,
    QPASS
}
