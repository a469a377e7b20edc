package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Number of components a key is entered in.
 */
public enum KeyComponentNumEnum {
    COMPONENT_2,
    COMPONENT_3
}
