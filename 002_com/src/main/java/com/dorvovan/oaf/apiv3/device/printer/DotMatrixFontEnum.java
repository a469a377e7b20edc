package com.dorvovan.oaf.apiv3.device.printer;

/**
 * Dot-matrix fonts of the print head, named by a FontEntity.
 */
public enum DotMatrixFontEnum {
}
