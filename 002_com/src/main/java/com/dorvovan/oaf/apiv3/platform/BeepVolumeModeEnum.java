package com.dorvovan.oaf.apiv3.platform;

/**
 * Beeper volume: the system default, or a volume index of its own.
 */
public enum BeepVolumeModeEnum {
    /**
     * Goes with the volumeIndex argument of Platform.setBeepMode.
     */
    BEEP_MODE_SYSTEM_DEFAULT,
    BEEP_MODE_CUSTOM
}
