package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Secure key entry step: manager password or key component.
 */
public enum SecureKeyEntryModeEnum {
    ENTRY_MODE_ENUM_PASSWORD,
    ENTRY_MODE_ENUM_COMPONENT
}
