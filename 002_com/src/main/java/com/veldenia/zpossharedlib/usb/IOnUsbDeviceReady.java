/*
 * Callback that UsbDeviceReceiver invokes when a USB storage device is usable.
 */
package com.veldenia.zpossharedlib.usb;

public interface IOnUsbDeviceReady {
    void onUsbDeviceReady();
}
