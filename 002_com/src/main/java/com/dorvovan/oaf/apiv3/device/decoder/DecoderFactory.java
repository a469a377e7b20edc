package com.dorvovan.oaf.apiv3.device.decoder;

/**
 * Makes the decoder for frames of a given size.
 */
class DecoderFactory {

    /**
     * width and height are not used; every size gets a new ZbarDecoder.
     */
    static Decoder create(int width, int height) {
        return new ZbarDecoder();
    }
}
