package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Look of the on-screen PIN keyboard; the ordinal is the PinControl pad mode.
 */
public enum PinKeyboardViewModeEnum {
    
}
