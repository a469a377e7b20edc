package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Length of a key entered in components.
 */
public enum SecureKeyEntryLenEnum {
    LEN_ENUM_DES,
    LEN_ENUM_DES_16,
    LEN_ENUM_DES_24,
    LEN_ENUM_AES_16,
    LEN_ENUM_AES_24
}
