/*
 * Fourteen memory card models, with ordinals 0 to 13 in declaration order: AT24C01 first, SLE4442
 * last.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Contact memory card types.
 */
public enum CardTypeEnum {
    AT24C01,
    AT24C02,
    AT24C04,
    AT24C08,
    AT24C16,
    AT24C32,
    AT24C64,
    AT88SC101,
    AT88SC102,
    AT88SC153,
    AT88SC1608,
    IS23SC1604,
    SLE4428,
    SLE4442
}
