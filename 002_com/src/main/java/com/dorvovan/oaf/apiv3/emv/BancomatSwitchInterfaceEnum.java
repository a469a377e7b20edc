package com.dorvovan.oaf.apiv3.emv;

/**
 * Bancomat interface switch reported by the kernel.
 */
public enum BancomatSwitchInterfaceEnum {
    /**
     * Declaration order fixes the ordinals; ENUM_UNKNOW is 0.
     */
    ENUM_UNKNOW,
    ENUM_GPO,
    ENUM_TERMINAL
}
