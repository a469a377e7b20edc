package com.dorvovan.oaf.apiv3.device.serialport;

/**
 * Serial port of the terminal; no implementation in this SDK build.
 */
public interface SerialPortDriver {
}
