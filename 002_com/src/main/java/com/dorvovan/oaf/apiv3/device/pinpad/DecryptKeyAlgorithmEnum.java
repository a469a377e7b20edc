package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Algorithm of the key that protects a key being loaded.
 */
public enum DecryptKeyAlgorithmEnum {
    DES,
    /**
     * Unlike AlgorithmModeEnum, there is no AES or DUKPT here.
     */
    SM4
}
