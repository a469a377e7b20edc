package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Key input mode: password digits are shown masked.
 */
public enum InputModeEnum {
    PASSWORD,
    PLAIN
}
