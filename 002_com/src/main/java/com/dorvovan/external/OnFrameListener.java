package com.dorvovan.external;

/**
 * Result of an asynchronous frame exchange: 0 and the answer's data, or an error code and null.
 */
public interface OnFrameListener {
    void onCommResult(int retCode, byte[] data);
}
