package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * What the clear key does: clear all, or delete the last digit.
 */
public enum PinKeyboardClearModeEnum {
    CLEAR,
    BACKSPACE
}
