package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Value block operations.
 */
public enum M1CardOperTypeEnum {
    /**
     * Only increment and decrement; no other value operation is listed.
     */
    INCREMENT,
    DECREMENT
}
