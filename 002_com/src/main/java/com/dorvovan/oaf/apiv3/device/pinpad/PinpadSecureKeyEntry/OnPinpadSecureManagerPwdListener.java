/*
 * The password result carries only a code; onSendKey passes a key code byte.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Manager password entry callbacks.
 */
public interface OnPinpadSecureManagerPwdListener {
    void onInputPasswordResult(int retCode);
    void onSendKey(byte keyCode);
}
