package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Card slots of the terminal.
 */
public enum CardSlotTypeEnum {
    SWIPE,
    ICC1,
    ICC2,
    ICC3,
    PSAM1,
    PSAM2,
    PSAM3,
    RF
}
