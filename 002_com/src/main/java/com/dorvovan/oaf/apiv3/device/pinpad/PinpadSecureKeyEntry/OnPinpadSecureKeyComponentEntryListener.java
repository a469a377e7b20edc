/*
 * The result callback gives a code and check value bytes; onSendKey passes key codes.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Key component entry callbacks.
 */
public interface OnPinpadSecureKeyComponentEntryListener {
    void onInputKeyComponentResult(int retCode, byte[] kcv);
    void onSendKey(byte keyCode);
}
