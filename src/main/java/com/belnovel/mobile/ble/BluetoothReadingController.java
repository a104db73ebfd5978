/*
 * Carries out a READ operation. If the GATT connection reports a status other than GATT_SUCCESS,
 * it fails with ConnectionFailure; otherwise it discovers services. Once they are found, it looks
 * up the characteristic by the peripheral's reading service and characteristic UUIDs and writes
 * that characteristic's client configuration descriptor, which asks the device to push its values.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

class BluetoothReadingController extends BluetoothController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }

    @Override
    protected void onGattConnected(RxBleDevice device, RxBleConnection gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS){
            handleError(BluetoothPeripheralController.BluetoothError.ConnectionFailure);
        }else{
            discoverServices(device, gatt);
        }
    }

    @Override
    void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status) {
        // Find the reading characteristic and write its client characteristic configuration descriptor
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, getBluetoothPeripheral().getReadingServiceUUID(), getBluetoothPeripheral().getCharacteristicUUID());
        writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, characteristic);
    }
}
