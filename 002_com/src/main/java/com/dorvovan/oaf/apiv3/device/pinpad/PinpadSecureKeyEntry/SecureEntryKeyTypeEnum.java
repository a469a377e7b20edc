package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Algorithm of a key entered in components.
 */
public enum SecureEntryKeyTypeEnum {
    SECURE_ENTRY_KEY_TYPE_ENUM_DES,
    SECURE_ENTRY_KEY_TYPE_ENUM_AES
}
