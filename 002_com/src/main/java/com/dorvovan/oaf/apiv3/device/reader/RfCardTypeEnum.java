/*
 * Nine constants, ending with MEMORY_OTHER at ordinal 8.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Contactless card types.
 */
public enum RfCardTypeEnum {
    ULTRALIGHT,
    S50,
    S70,
    S50_PRO,
    S70_PRO,
    TYPE_A_CPU,
    TYPE_B_CPU,
    FELICA,
    MEMORY_OTHER
}
