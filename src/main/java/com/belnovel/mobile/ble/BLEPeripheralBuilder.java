/*
 * Adapts the static lookups of BluetoothPeripheral to the PeripheralFactory builder interface, so
 * that building by ID and listing the supported peripherals both hand off to BluetoothPeripheral.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

import java.util.List;

class BLEPeripheralBuilder implements PeripheralFactory.PeripheralBuilder {

    @Override
    public Peripheral buildPeripheral(int peripheralID) {
        return BluetoothPeripheral.getPeripheralForID(peripheralID);
    }

    @Override
    public List<BluetoothPeripheral> getSupportedPeripherals() {
        return BluetoothPeripheral.getSupportedPeripherals();
    }
}
