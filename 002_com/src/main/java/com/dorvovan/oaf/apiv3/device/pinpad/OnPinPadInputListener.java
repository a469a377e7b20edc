package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * PIN and key input callbacks.
 */
public interface OnPinPadInputListener {
    void onInputResult(int retCode, byte[] data);
    void onSendKey(byte keyCode);
}
