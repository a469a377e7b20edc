package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Block cipher chaining.
 */
public enum CipherModeEnum {
    ECB,
    /**
     * ECB enciphers equal blocks alike; CBC chains each block to the one before.
     */
    CBC
}
