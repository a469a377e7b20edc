package com.mileria.kassa.ui.printer

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.mileria.kassa.R

/**
 * Lists the Bluetooth devices paired with this one. A tap returns RESULT_OK with the device's MAC
 * address in the extra "address"; leaving without a choice returns RESULT_CANCELED.
 */
class BluetoothDeviceList : AppCompatActivity() {

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_device_list)
        // Set first so leaving before a tap, e.g. with Back, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)

        // A missing Bluetooth adapter or no paired devices gives an empty list.
        val devices: List<BluetoothDevice> =
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: listOf()

        val list = findViewById<ListView>(R.id.devices)
        // map keeps the order of devices, so a row's position indexes the same device on tap; a
        // missing name shows as an empty first line.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { "${it.name ?: ""}\n${it.address}" })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("address", devices[position].address))
            finish()
        }
    }
}
