package com.dorvovan.oaf.apiv3.device.scanner;

/**
 * Second scanner of the terminal; no implementation in this SDK build.
 */
public interface Scanner2 {
}
