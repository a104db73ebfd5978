/*
 * Callbacks a BluetoothController uses to report one operation: the device found while scanning,
 * the records on success, or an error on failure.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Outcome of one BluetoothController operation, heard by BluetoothPeripheralController.
 */
interface BluetoothControllerListener {
    void onPeripheralFound(BluetoothController bluetoothController, BluetoothDevice bluetoothDevice);

    void onSuccess(BluetoothController bluetoothController, List<Record> records);

    void onFail(BluetoothController bluetoothController, BluetoothPeripheralController.BluetoothError error);
}
