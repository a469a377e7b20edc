package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * PIN input callbacks of the EPS PIN entry.
 */
public interface OnEpsPinPadInputListener {
    /**
     * Like OnPinPadInputListener, but the result data comes as int[], not byte[].
     */
    void onInputResult(int retCode, int[] data);
    void onSendKey(byte keyCode);
}
