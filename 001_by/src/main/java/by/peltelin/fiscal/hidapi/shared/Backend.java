package by.peltelin.fiscal.hidapi.shared;

import java.io.IOException;
import java.util.List;

/**
 * Platform access to HID devices: lists what is attached and opens one of them.
 */
public abstract class Backend {

    public abstract List<HidDeviceInfo> enumerateDevices();

    /**
     * Takes one of the entries returned by enumerateDevices.
     */
    public abstract HidDevice openDevice(HidDeviceInfo deviceInfo) throws IOException;
}
