package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Digit layout of the PIN keyboard.
 */
public enum PinKeyboardModeEnum {
    FIXED,
    RANDOM
}
