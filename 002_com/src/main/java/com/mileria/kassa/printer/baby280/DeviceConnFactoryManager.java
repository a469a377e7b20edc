package com.mileria.kassa.printer.baby280;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Connection to an ESC/POS receipt printer, one per numbered slot. The Bluetooth connection is a
 * serial port (SPP) over RFCOMM to the printer's MAC address. A manager is put into its slot when it
 * is built and taken out of it by closePort.
 */
public class DeviceConnFactoryManager {

    public enum CONN_METHOD {
        BLUETOOTH
    }

    private static final String TAG = "DeviceConnFactoryManager";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final DeviceConnFactoryManager[] deviceConnFactoryManagers = new DeviceConnFactoryManager[4];

    private final int id;
    private final CONN_METHOD connMethod;
    private final String macAddress;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private volatile boolean connState = false;

    public static DeviceConnFactoryManager[] getDeviceConnFactoryManagers() {
        return deviceConnFactoryManagers;
    }

    private DeviceConnFactoryManager(Build build) {
        id = build.id;
        connMethod = build.connMethod;
        macAddress = build.macAddress;
        deviceConnFactoryManagers[id] = this;
    }

    /**
     * True once openPort has connected, until closePort or a failed send.
     */
    public boolean getConnState() {
        return connState;
    }

    /**
     * Connects to the printer; blocks until the connection is up or has failed.
     */
    public void openPort() {
        connState = false;
        if (connMethod != CONN_METHOD.BLUETOOTH || macAddress == null) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(macAddress);
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            connState = true;
        } catch (Exception e) {
            Log.e(TAG, "openPort " + macAddress + ": " + e);
            close();
        }
    }

    /**
     * Closes the connection and empties slot id.
     */
    public void closePort(int id) {
        close();
        if (deviceConnFactoryManagers[id] == this) deviceConnFactoryManagers[id] = null;
    }

    /**
     * Writes the bytes to the printer at once.
     */
    public void sendDataImmediately(List<Byte> data) {
        if (!connState || outputStream == null) return;
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = data.get(i);
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "sendDataImmediately: " + e);
            close();
        }
    }

    private void close() {
        connState = false;
        try {
            if (outputStream != null) outputStream.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
        outputStream = null;
        socket = null;
    }

    public static final class Build {
        private int id;
        private CONN_METHOD connMethod;
        private String macAddress;

        public Build setId(int id) {
            this.id = id;
            return this;
        }

        public Build setConnMethod(CONN_METHOD connMethod) {
            this.connMethod = connMethod;
            return this;
        }

        public Build setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public DeviceConnFactoryManager build() {
            return new DeviceConnFactoryManager(this);
        }
    }
}
