package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Listener for the pairings and readings of a {@link BluetoothPeripheralController}.
 *
 * @see SimpleBluetoothPeripheralControllerListener
 */
public interface BluetoothPeripheralControllerListener {
    /**
     * The peripheral was found and is being connected.
     */
    void onPeripheralDiscovered(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral);

    /**
     * The operation succeeded. For a reading, return true to have the records submitted to the
     * Session; the result of a pairing is ignored.
     */
    boolean onSuccess(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, List<Record> records);

    void onFail(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error);
}
