package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Work key types under a master key.
 */
public enum WorkKeyTypeEnum {
    /**
     * KeyEntry keeps one slot index for each of these four types.
     */
    PINKEY,
    MACKEY,
    TDKEY,
    ENCRYPTIONKEY
}
