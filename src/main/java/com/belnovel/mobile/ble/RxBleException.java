package com.belnovel.mobile.ble;

/**
 * Class for throwing exceptions that will rely on our error handling
 */
class RxBleException extends Throwable {
    /**
     * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
     */
    private final BluetoothPeripheralController.BluetoothError error;

    public RxBleException(final BluetoothPeripheralController.BluetoothError bluetoothErrorCode) {
        this.error = bluetoothErrorCode;
    }

    public BluetoothPeripheralController.BluetoothError getError() {
        return error;
    }
}
