package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Which key component is being entered.
 */
public enum KeyComponentInputMode {
    /**
     * Only components A and B, though KeyComponentNumEnum allows three.
     */
    MODE_INPUT_COMPONENT_A,
    MODE_INPUT_COMPONENT_B
}
