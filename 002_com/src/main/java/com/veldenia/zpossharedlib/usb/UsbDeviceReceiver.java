/*
 * Finds a USB mass storage device and notifies a listener once the app may use it. Attach and
 * detach broadcasts both lead to discoverDevice, which stores the first storage device in mDevice.
 * It then notifies at once if the activity's launching intent carries an already permitted device,
 * or else asks the user for permission. The answer returns as an ACTION_USB_PERMISSION broadcast,
 * and onReceive notifies only when permission was granted. setOnUsbDeviceReady must be called
 * before these paths reach the listener.
 */
package com.veldenia.zpossharedlib.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.veldenia.zposlogerapi.ZLog;
import com.github.mjdev.libaums.UsbMassStorageDevice;

public class UsbDeviceReceiver extends BroadcastReceiver implements IOnUsbDeviceReady {
    private static final String TAG = "UsbDeviceReceiver";

    /**
     * The same custom action names the permission PendingIntent and is matched in onReceive, so
     * the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.github.mjdev.libaums.USB_PERMISSION";

    private Activity activity;
    private String notFoundUsbMessage;

    private IOnUsbDeviceReady onUsbDeviceReady = null;

    public UsbDeviceReceiver(Activity activity, String notFoundUsbMessage) {
        this.activity = activity;
        this.notFoundUsbMessage = notFoundUsbMessage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_USB_PERMISSION.equals(action)) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            //user choose YES for your previously popup window asking for grant permission for this usb device
            ZLog.add(TAG, "ACTION_USB_PERMISSION");
            if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                ZLog.add(TAG, "EXTRA_PERMISSION_GRANTED");
                if(usbDevice != null){
                   onUsbDeviceReady.onUsbDeviceReady();
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            ZLog.add(TAG, "USB device attached");
            if(usbDevice != null){
                discoverDevice();
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            ZLog.add(TAG, "USB device detached");
            if(usbDevice != null){
                // Closes the device in use before rediscovery, so a detach that leaves no storage
                // device ends in the not-found toast.
                if(mDevice != null) {
                    mDevice.close();
                }
                discoverDevice();
            }
        }
    }

    private UsbMassStorageDevice mDevice;

    public void discoverDevice() {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(activity);
        if (devices.length == 0) {
            ZLog.add(TAG, "no device found!");
            Toast.makeText(activity, notFoundUsbMessage, Toast.LENGTH_LONG).show();
            return;
        }

        ZLog.add(TAG, "devices count=" + String.valueOf(devices.length));
        // we always use the first device of the list
        mDevice = devices[0];

        // Reads the intent that started the activity, not a broadcast, so a device delivered at
        // launch counts only if permission is already held.
        UsbDevice usbDevice = activity.getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            ZLog.add(TAG, "received usb device via intent");
            onUsbDeviceReady.onUsbDeviceReady();
        } else {
            ZLog.add(TAG, "first request permission from user to communicate with the");
            // The answer to this request arrives later in onReceive under ACTION_USB_PERMISSION;
            // discoverDevice itself returns without notifying.
            PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(mDevice.getUsbDevice(), pi);
        }
    }

    public void setOnUsbDeviceReady(IOnUsbDeviceReady onUsbDeviceReady) {
        this.onUsbDeviceReady = onUsbDeviceReady;
    }

    /**
     * Empty: the receiver's own implementation does nothing, and notifications go to the listener
     * passed to setOnUsbDeviceReady.
     */
    @Override
    public void onUsbDeviceReady() {

    }
}
