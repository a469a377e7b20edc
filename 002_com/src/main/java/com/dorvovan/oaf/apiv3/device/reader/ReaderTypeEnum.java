package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Card reader used: the built-in one or the external one on the serial port.
 */
public enum ReaderTypeEnum {
    INNER,
    OUTER
}
