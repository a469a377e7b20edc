package com.dorvovan.libpboc;

/**
 * The byte helpers of com.dorvovan.common, plus BCD decoding for the kernel callbacks.
 */
public class ByteUtils extends com.dorvovan.common.ByteUtils {

    /** Two BCD bytes as a four-digit number, e.g. 0x01 0x23 gives 123. */
    public static int bcdByteArray2Int(byte high, byte low) {
        return ((high >> 4) & 0x0F) * 1000 + (high & 0x0F) * 100 + ((low >> 4) & 0x0F) * 10 + (low & 0x0F);
    }
}
