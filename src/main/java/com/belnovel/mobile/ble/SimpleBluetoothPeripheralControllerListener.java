/*
 * Listener with empty handlers, so callers can override only the events they need.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * A controller listener for simplified events
 *
 * @see BluetoothPeripheralControllerListener
 */
public class SimpleBluetoothPeripheralControllerListener implements BluetoothPeripheralControllerListener {
    /**
     * Discovery events are ignored.
     */
    @Override
    public void onPeripheralDiscovered(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral) {}

    /**
     * Always returns true.
     */
    @Override
    public boolean onSuccess(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, List<Record> records) {
        return true;
    }

    /**
     * Failures are ignored, so a subclass that does not override this method never sees an error.
     */
    @Override
    public void onFail(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {}
}
