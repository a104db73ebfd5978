/*
 * Runs the Omron notification sequence in READ mode, so updateTime skips the clock write, and
 * marks the controller READING after the base service-discovery handling.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

/**
 * Reading controller for Omron peripherals
 */
class BleOmronReadingController extends BLEOmronController {
    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }

    @Override
    void onServicesDiscovered(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, int status) {

        super.onServicesDiscovered(bluetoothDevice, bluetoothGatt, status);

        this.setState(ControllerState.READING);
    }
}
