/*
 * Performs HID reads and writes over Android USB bulk transfers. AndroidBackend.openDevice fills
 * in the interface and endpoints through the package-private setters before the device is used.
 * Each transfer claims the interface, transfers and releases it while holding one lock that is
 * shared by all instances. Writes are split into chunks no larger than the write buffer. Reads
 * return one fixed 64-byte report.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

import java.io.IOException;

class AndroidHidDevice extends HidDevice {

    /**
     * 16 KiB staging buffers; reads use at most 64 bytes of the read buffer.
     */
    private static final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 16 * 1024;
    private static final int TIMEOUT_MILLIS = 1000;

    private byte[] readBuffer;
    private byte[] writeBuffer;

    /**
     * Static, so transfers on all devices are serialized, not just those on one connection.
     */
    private static final Object ioLock = new Object();

    private final UsbDeviceConnection connection;

    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private HidDeviceInfo hidDeviceInfo;

    /**
     * Default of 1000 ms, passed to every bulkTransfer and changeable through setTimeout.
     */
    private int timeout = TIMEOUT_MILLIS;


    private AndroidHidDevice(UsbDeviceConnection connection,
                             UsbInterface usbInterface,
                             UsbEndpoint readEndpoint,
                             UsbEndpoint writeEndpoint)
    {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        readBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
        writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    }

    /**
     * Interface and endpoints start as null and must be set before any read or write.
     */
    AndroidHidDevice(UsbDeviceConnection connection) {
        this(connection, null, null, null);
    }

    @Override
    public int write(byte[] src)throws IOException, DeviceNotConnectedException {
        int offset = 0;

        while (offset < src.length) {
            int writeLength;
            int amtWritten;

            synchronized (ioLock) {
                byte[] writeBuffer;

                // 40000 bytes go out as 16384, 16384 and 7232, or in smaller steps when a transfer
                // accepts fewer bytes; the first chunk is sent straight from src, which starts at
                // index 0.
                writeLength = Math.min(src.length - offset, this.writeBuffer.length);
                if (offset == 0) {
                    writeBuffer = src;
                }
                else {
                    // copy the remaining chunk into the write buffer
                    System.arraycopy(src, offset, this.writeBuffer, 0, writeLength);
                    writeBuffer = this.writeBuffer;
                }

                // The interface is claimed for each chunk and released right after it, matching
                // the release in openDevice.
                boolean isClaimed = connection.claimInterface(usbInterface, true);
                if(!isClaimed) {
                    throw new DeviceNotConnectedException("Device not claimed for send/receive data");
                }
                amtWritten = connection.bulkTransfer(writeEndpoint, writeBuffer, writeLength, getTimeout());
                connection.releaseInterface(usbInterface);
            }
            // Zero or negative counts are treated as failure; otherwise offset advances by what
            // was actually accepted, and an empty src returns 0 without any transfer.
            if (amtWritten <= 0) {
                throw new IOException("Error writing " + writeLength
                        + " bytes at offset " + offset + " length="
                        + src.length);

            }
            offset += amtWritten;
        }
        return offset;
    }

    @Override
    public void close() {
        connection.close();
    }


    @Override
    public byte[] read() throws IOException, DeviceNotConnectedException {
        // Always returns 64 bytes; bytes past the amount actually read stay zero, so the caller
        // cannot learn the length from the array.
        byte[] buf = new byte[64];


        synchronized (ioLock) {
            boolean isClaimed = connection.claimInterface(usbInterface, true);
            if(!isClaimed) {
                throw new DeviceNotConnectedException("Device not claimed for send/receive data");
            }
            int readAmt = Math.min(buf.length, readBuffer.length);
            int numBytesRead = connection.bulkTransfer(readEndpoint, readBuffer, readAmt, getTimeout());
            if (numBytesRead < 0) {
                throw new IOException("Error reading "+ numBytesRead);
            }
            // Copies only what arrived; a negative count has already been rejected above.
            System.arraycopy(readBuffer, 0, buf, 0, numBytesRead);
            connection.releaseInterface(usbInterface);
        }


        return buf;
    }

    void setHidDeviceInfo(HidDeviceInfo hidDeviceInfo) {
        this.hidDeviceInfo = hidDeviceInfo;
    }

    @Override
    public HidDeviceInfo getHidDeviceInfo() {
        return hidDeviceInfo;
    }

    void setUsbInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    void setReadEndpoint(UsbEndpoint readEndpoint) {
        this.readEndpoint = readEndpoint;
    }

    void setWriteEndpoint(UsbEndpoint writeEndpoint) {
        this.writeEndpoint = writeEndpoint;
    }


    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int millis) {
        timeout = millis;
    }
}
