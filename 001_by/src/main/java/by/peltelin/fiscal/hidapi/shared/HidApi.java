/*
 * Gives serialized access to a platform backend for listing and opening HID devices. Instances
 * come only from create, which asks the factory for a backend once; a null backend is not rejected
 * there but makes each later call throw IllegalStateException. One static lock is shared by all
 * instances, so calls from any thread or instance run one at a time.
 */
package by.peltelin.fiscal.hidapi.shared;

import java.io.IOException;
import java.util.List;

public class HidApi {
    /**
     * Lock used in synchronize blocks to protect hidapi
     */
    private final static Object lock = new Object();

    /**
     * Null when the factory returned none.
     */
    private Backend backend;

    private HidApi(Backend backend) {
        this.backend = backend;
    }

    public static HidApi create(BackendFactory backendFactory) {
        return new HidApi(backendFactory.createBackend());
    }

    /**
     * @return List of connected devices reported by the backend
     */
    public List<HidDeviceInfo> enumerateDevices() {
        synchronized (lock) {
            if (backend == null) {
                throw new IllegalStateException("Unsupported platform");
            }

            return backend.enumerateDevices();
        }
    }

    public HidDevice openDevice(HidDeviceInfo deviceInfo) throws IOException {
        synchronized (lock) {
            if (backend == null) {
                throw new IllegalStateException("Unsupported platform");
            }

            return backend.openDevice(deviceInfo);
        }
    }

}
