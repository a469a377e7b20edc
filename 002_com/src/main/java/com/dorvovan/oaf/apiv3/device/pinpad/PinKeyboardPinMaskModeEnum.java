package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Whether typed digits are shown.
 */
public enum PinKeyboardPinMaskModeEnum {
    VISIBLE,
    INVISIBLE
}
