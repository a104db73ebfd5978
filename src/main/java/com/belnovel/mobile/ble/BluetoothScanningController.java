/*
 * Carries out a SCAN (pairing) operation. After connecting, it creates a bond only if the
 * peripheral requires pairing and the device is not already bonded; otherwise it goes straight to
 * the bonded path. Discovering services then completes the operation as a success.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

class BluetoothScanningController extends BluetoothController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.SCAN;
    }

    @Override
    protected void onGattConnected(RxBleDevice device, RxBleConnection gatt, int status) {
        if (bluetoothPeripheral.requiresPairing() && !existsInBondedList(device)) {
            createBond(device, gatt);
        } else {
            onPeripheralBonded(device, gatt);
        }
    }

    @Override
    protected void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status) {
        this.handleSuccess();
    }
}
