package stubs.token;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the USB host stack under a UsbDeviceConnection to the fiscal token stand-in.
 * Robolectric's own ShadowUsbDeviceConnection writes every bulk transfer into a pipe, IN ones
 * included, and reopens the pipe on each claimInterface, so a device can't answer through it;
 * this shadow hands the transfers of a connection to an attached FiscalTokenStandIn and leaves
 * every other connection to Robolectric's shadow. Enable it with
 * {@code @Config(shadows = ShadowTokenUsbConnection.class)}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowTokenUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private boolean closed;

    private FiscalTokenStandIn token() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device != null ? FiscalTokenStandIn.attachedAs(device.getDeviceName()) : null;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        FiscalTokenStandIn token = token();
        if (token == null) {
            return super.claimInterface(intf, force);
        }
        return !closed && token.isAttached();
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        FiscalTokenStandIn token = token();
        if (token == null) {
            return super.releaseInterface(intf);
        }
        return !closed;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        FiscalTokenStandIn token = token();
        if (token == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        // The timeout is not passed on. An IN transfer with nothing queued fails at once, while
        // Android waits up to the timeout.
        return closed ? -1 : token.transfer(endpoint, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
