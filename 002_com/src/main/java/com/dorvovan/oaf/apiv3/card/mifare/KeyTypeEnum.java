package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * DESFire key types.
 */
public enum KeyTypeEnum {
    /**
     * DES and 16-byte 3DES share one type; 24-byte 3DES and AES are separate types.
     */
    DES_TDES_128,
    TDES_192,
    AES
}
