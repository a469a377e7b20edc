package com.dorvovan.oaf.apiv3.hsm;

/**
 * Hardware security module; no implementation in this SDK build.
 */
public interface HSMDevice {
}
