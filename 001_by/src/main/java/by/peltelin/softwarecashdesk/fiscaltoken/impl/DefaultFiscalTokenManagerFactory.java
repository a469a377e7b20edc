/*
 * Builds a DefaultTokenManager over an Android USB backend, using the given UsbManager and
 * PendingIntent. It adds a HID filter that accepts only devices with vendor id 0x28A1 and product
 * id 0xA01. Each call to create makes a new manager and a new backend.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.usb.AndroidBackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.usb.AndroidHidDeviceFilter;

public class DefaultFiscalTokenManagerFactory implements FiscalTokenManagerFactory {
    private static final int AVTPCR_VENDOR_ID = 0x28A1;
    private static final int AVTPCR_PRODUCT_ID = 0xA01;
    private final UsbManager usbManager;
    private final PendingIntent permissionIntent;

    public DefaultFiscalTokenManagerFactory(UsbManager usbManager, PendingIntent permissionIntent) {
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
    }

    @Override
    public FiscalTokenManager create() {
        return new DefaultTokenManager(new AndroidBackendFactory(usbManager, permissionIntent, new AndroidHidDeviceFilter() {
            @Override
            public boolean isDeviceAcceptable(HidDeviceInfo deviceInfo) {
                // DefaultTokenManager applies the same vendor and product match again through its
                // own TokenBackend, so both checks must be changed together.
                return AVTPCR_VENDOR_ID == deviceInfo.getVendorId() && AVTPCR_PRODUCT_ID == deviceInfo.getProductId();
            }
        }));
    }

}
