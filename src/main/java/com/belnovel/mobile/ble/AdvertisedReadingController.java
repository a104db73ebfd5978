/*
 * Bluetooth reading controller that reads from scan advertisement bytes instead of a connection.
 * Each scan record goes to writeRecord, and a non-null record is added to records and reported
 * through handleSuccess. This class's writeRecord returns null, which sends every scan down the
 * restart path.
 */
package com.belnovel.mobile.ble;

import android.os.Build;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

class AdvertisedReadingController extends BluetoothReadingController {

    AdvertisedReadingController() {

    }

    Record writeRecord(byte[] scanBytes) {
        return null;
    }

    @Override
    protected void onPeripheralScan(@NonNull RxBleDevice device, @NonNull byte[] scanRecord) {
        Record record = writeRecord(scanRecord);
        if (record != null) {
            Log.d("Found peripheral and got record!");
            this.records.add(record);
            handleSuccess();
        } else {
            // indexOf returns 0 only when the release string starts with "4", so "4.4.2" keeps the
            // running scan while "10" and "14" both restart it.
            if (Build.VERSION.RELEASE.indexOf("4") != 0) {
                // restart the scan on releases other than 4.x
                stopScan();
                startScan();
            }
        }
    }



    /**
     * Synchronized and guarded by peripheralFound, so only the first device is stored and
     * reported; while the flag stays set, later calls change nothing.
     */
    @Override
    synchronized void onPeripheralFound(RxBleDevice device, byte[] scanRecord) {
        if (!peripheralFound) {
            peripheralFound = true;
            bluetoothDevice = device;
            if (bluetoothControllerListener != null) {
                bluetoothControllerListener.onPeripheralFound(this, device.getBluetoothDevice());
            }
        }
    }
}
