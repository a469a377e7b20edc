package com.dorvovan.oaf.apiv3.device.beeper;

/**
 * Beeper of the terminal; no implementation in this SDK build.
 */
public interface Beeper {
}
