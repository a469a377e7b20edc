package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Built-in PIN pad or an external one on a serial port.
 */
public enum PinPadTypeEnum {
    INTERNAL,
    EXTERNAL
}
