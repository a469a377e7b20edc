/*
 * Holds the UsbManager, permission intent and optional device filter given at construction. Each
 * createBackend call builds a new AndroidBackend that shares these three objects, so every backend
 * sees the same devices and filter.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.BackendFactory;

public class AndroidBackendFactory extends BackendFactory {

    private final UsbManager usbManager;
    private final PendingIntent permissionIntent;
    private final AndroidHidDeviceFilter deviceFilter;

    public AndroidBackendFactory(UsbManager usbManager,
                                 PendingIntent permissionIntent,
                                 AndroidHidDeviceFilter deviceFilter)
    {
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
        this.deviceFilter = deviceFilter;
    }

    @Override
    public Backend createBackend() {
        return new AndroidBackend(usbManager, permissionIntent, deviceFilter);
    }
}
