package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Block cipher chaining of DUKPT data encryption.
 */
public enum DesAlgorithmModeEnum {
    /**
     * A separate type from CipherModeEnum, though the constants match.
     */
    ECB,
    CBC
}
