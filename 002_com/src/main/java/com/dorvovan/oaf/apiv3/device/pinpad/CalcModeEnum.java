/*
 * ENCRYPT has ordinal 0 and DECRYPT has ordinal 1, in declaration order.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Cipher direction.
 */
public enum CalcModeEnum {
    ENCRYPT,
    DECRYPT
}
