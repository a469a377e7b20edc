/*
 * Plugs Android's UsbManager into the shared HID Backend. enumerateDevices wraps each attached
 * UsbDevice in an AndroidHidDeviceInfo and drops devices the optional filter rejects. It also
 * drops devices that lack permission, and for those it asks for permission so that a later
 * enumeration can include them. openDevice opens a connection, takes interface 0, assigns its
 * endpoints by direction and returns an AndroidHidDevice. It then releases the interface, because
 * that device claims it again around each transfer.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class AndroidBackend extends Backend {

    private final UsbManager usbManager;
    private final PendingIntent permissionIntent;
    private final AndroidHidDeviceFilter deviceFilter;


    AndroidBackend(UsbManager usbManager,
                   PendingIntent permissionIntent,
                   AndroidHidDeviceFilter deviceFilter)
    {
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
        this.deviceFilter = deviceFilter;
    }

    @Override
    public List<HidDeviceInfo> enumerateDevices() {
        List<HidDeviceInfo> enumeratedDevices = new LinkedList<>();
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
        while(deviceIterator.hasNext()) {
            final AndroidHidDeviceInfo hidDeviceInfo = new AndroidHidDeviceInfo(deviceIterator.next());
            if(!isDeviceAccepted(hidDeviceInfo)) {
                continue;
            }
            // Devices without permission are skipped in this pass; the user's answer arrives later
            // through permissionIntent.
            if(!checkAndAskForPermission(hidDeviceInfo)) {
                continue;
            }
            enumeratedDevices.add(hidDeviceInfo);
        }
        return enumeratedDevices;
    }


    /**
     * Returns the permission state from before the request, so a device that has just been asked
     * about still counts as not permitted.
     */
    private boolean checkAndAskForPermission(HidDeviceInfo hidDeviceInfo) {
        UsbDevice device = ((AndroidHidDeviceInfo) hidDeviceInfo).getUsbDevice();
        boolean hasPermission = usbManager.hasPermission(device);
        if (!hasPermission) {
            usbManager.requestPermission(device, permissionIntent);
        }
        return hasPermission;
    }

    @Override
    public HidDevice openDevice(by.peltelin.fiscal.hidapi.shared.HidDeviceInfo hidDeviceInfo) throws IOException {
        // The cast requires info produced by this backend's enumerateDevices.
        UsbDevice usbDevice = ((AndroidHidDeviceInfo) hidDeviceInfo).getUsbDevice();
        UsbDeviceConnection devConn = usbManager.openDevice(usbDevice);

        final AndroidHidDevice hidDevice = new AndroidHidDevice(devConn);

        UsbInterface usbInterf = null;
        hidDevice.setHidDeviceInfo(hidDeviceInfo);
        usbDevice.getInterfaceCount();
        usbInterf = usbDevice.getInterface(0);
        // force=true lets Android detach a kernel driver that holds the interface.
        boolean claimed = devConn.claimInterface(usbInterf, true);
        if(!claimed) {
            throw new IOException("Could not claim data interface.");
        }
        hidDevice.setUsbInterface(usbInterf);
        int endPointCount = usbInterf.getEndpointCount();
        // Every endpoint that is not OUT becomes the read endpoint, so with several IN endpoints
        // the last one wins.
        for (int j = 0; j < endPointCount; j++) {
            UsbEndpoint endPoint = usbInterf.getEndpoint(j);
            if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                hidDevice.setWriteEndpoint(endPoint);
            } else {
                hidDevice.setReadEndpoint(endPoint);
            }
        }
        // Released here because AndroidHidDevice claims and releases the interface around each
        // read and write.
        devConn.releaseInterface(usbInterf);
        return hidDevice;
    }

    /**
     * A null filter accepts every device.
     */
    private boolean isDeviceAccepted(HidDeviceInfo hidDeviceInfo) {
        if(deviceFilter == null) {
            return true;
        }
        return deviceFilter.isDeviceAcceptable(hidDeviceInfo);
    }
}
