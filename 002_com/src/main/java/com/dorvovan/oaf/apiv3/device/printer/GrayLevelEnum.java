package com.dorvovan.oaf.apiv3.device.printer;

/**
 * Print density; the level is the value given to the print head.
 */
public enum GrayLevelEnum {
    /**
     * This is also the level that initPrinter restores and the default of a new printer.
     */
    LEVEL_4(4);

    private final int level;

    GrayLevelEnum(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }
}
