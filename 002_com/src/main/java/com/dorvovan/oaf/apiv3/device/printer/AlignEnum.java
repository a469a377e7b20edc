package com.dorvovan.oaf.apiv3.device.printer;

/**
 * Horizontal placement of a printed line.
 */
public enum AlignEnum {
    /**
     * PrinterImpl turns CENTER into line align 2 and anything else, null included, into 0.
     */
    LEFT,
    CENTER
}
