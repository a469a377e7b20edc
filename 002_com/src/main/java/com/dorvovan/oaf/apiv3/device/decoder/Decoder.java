package com.dorvovan.oaf.apiv3.device.decoder;

import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;

import java.util.Set;

/**
 * Decodes barcodes in 8-bit greyscale camera frames of one size.
 */
interface Decoder {
    /** Symbologies to look for; null leaves the choice to the decoder. */
    void configure(Set<SymbolEnum> symbols);

    /** Text of the barcode found in the frame, or null. */
    String scan(byte[] data, int width, int height);

    /**
     * After release this decoder is not to be used again.
     */
    void release();
}
