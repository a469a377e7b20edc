/*
 * Four MAC modes, with ordinals 0 to 3 in declaration order.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * MAC algorithms.
 */
public enum MacAlgorithmModeEnum {
    ECB,
    CBC,
    X919,
    MAC9606
}
