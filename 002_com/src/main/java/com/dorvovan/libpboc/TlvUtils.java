package com.dorvovan.libpboc;

/**
 * The TLV helpers of com.dorvovan.common, for the kernel bridges of this package.
 */
public class TlvUtils extends com.dorvovan.common.TlvUtils {
}
