package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Key algorithms of the PIN pad.
 */
public enum AlgorithmModeEnum {
    DES,
    SM4,
    AES,
    /**
     * DUKPT is a key management scheme rather than a cipher like the others.
     */
    DUKPT
}
