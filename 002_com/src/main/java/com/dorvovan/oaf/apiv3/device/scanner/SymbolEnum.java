/*
 * Fifteen symbologies; the second decode overload takes a Set of them along with the image.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

/**
 * Barcode symbologies.
 */
public enum SymbolEnum {
    CODABAR,
    CODE39,
    CODE93,
    CODE128,
    PDF417,
    QR,
    DATAMATRIX,
    RSS,
    EAN8,
    EAN13,
    UPCA,
    UPCE0,
    UPCE1,
    INT25,
    COMPOSITE
}
