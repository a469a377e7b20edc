package com.dorvovan.oaf.apiv3.device.led;

/**
 * LEDs of the terminal; no implementation in this SDK build.
 */
public interface LEDDriver {
}
