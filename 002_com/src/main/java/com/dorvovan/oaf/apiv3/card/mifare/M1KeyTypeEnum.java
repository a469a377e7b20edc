package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Mifare Classic key A or key B.
 */
public enum M1KeyTypeEnum {
    /**
     * Selects which of the sector's two keys AuthEntity.pwd is checked against.
     */
    KEYTYPE_A,
    KEYTYPE_B
}
