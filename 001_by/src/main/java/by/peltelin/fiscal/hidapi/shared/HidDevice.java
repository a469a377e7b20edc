/*
 * Abstract contract for one opened HID device: write and read raw byte arrays, set and query a
 * timeout, close it, and report the HidDeviceInfo it was opened from.
 */
package by.peltelin.fiscal.hidapi.shared;

import java.io.IOException;

public abstract class HidDevice {

    public abstract void close();

    public abstract int write(byte[] data) throws IOException, DeviceNotConnectedException;

    public abstract byte[] read() throws IOException, DeviceNotConnectedException;

    public abstract void setTimeout(int timeout);

    public abstract int getTimeout();

    public abstract HidDeviceInfo getHidDeviceInfo();
}
