/*
 * Exposes an Android UsbDevice through the shared HidDeviceInfo type, which is what device filters
 * inspect and what AndroidBackend unwraps again when it opens the device.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.hardware.usb.UsbDevice;
import android.os.Build;

import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

public class AndroidHidDeviceInfo extends HidDeviceInfo {

    private UsbDevice usbDevice;

    AndroidHidDeviceInfo(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    @Override
    public short getVendorId() {
        // Narrowed to short, so IDs above 0x7FFF come out negative; 40000 becomes -25536.
        return (short) usbDevice.getVendorId();
    }

    @Override
    public short getProductId() {
        return (short) usbDevice.getProductId();
    }

    @Override
    public String getManufacturerString() {
        // The name and serial getters need API 21 (Lollipop) and return null on older Android.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return usbDevice.getManufacturerName();
        } else {
            return null;
        }
    }

    @Override
    public String getProductString() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return usbDevice.getProductName();
        } else {
            return null;
        }
    }

    @Override
    public String getSerialNumberString() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return usbDevice.getSerialNumber();
        } else {
            return null;
        }
    }

    @Override
    public String getDeviceId() {
        return String.valueOf(usbDevice.getDeviceId());
    }

    UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public String toString() {
        return usbDevice.toString();
    }
}
