package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Custom Listener that provides notification callbacks for BLE based lifecycle events.  Received callbacks contain
 * the {@link BluetoothPeripheralController} of origin and the {@link BluetoothPeripheral} that the controller interacts with.  The path in which a
 * {@link BluetoothPeripheralController} receives a {@link BluetoothPeripheral} depends on the state of the instance of {@link BluetoothController}, but this
 * process is completely opaque to the listener and is encapsulated completely inside the API.
 */
@Deprecated
public class DeprecatedBluetoothPeripheralControllerListener {

    /**
     * Called when a {@link BluetoothPeripheralController} and {@link BluetoothPeripheral} have been both paired and bound.
     *
     * @param controller The BluetoothPeripheralController of origin
     * @param peripheral The BluetoothPeripheral that was successfully paired
     */
    public void didPairPeripheral(final BluetoothPeripheralController controller, final BluetoothPeripheral peripheral) {
    }

    /**
     * Called when a BluetoothPeripheralController was attempting to pair and bind but was unsuccessful.  The
     * error describing why this pairing and/or binding failed is passed back in the BluetoothError.
     *
     * @param controller The BluetoothPeripheralController of origin
     * @param peripheral The BluetoothPeripheral that attempted to pair
     * @param error      The BluetoothError describing why the pairing failed
     */
    public void didNotPairPeripheral(final BluetoothPeripheralController controller, final BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error) {

    }

    /**
     * Notification that a BluetoothPeripheral is in the process of pairing with a BluetoothPeripheralController.
     *
     * @param controller The pairing BluetoothPeripheralController
     * @param peripheral The BluetoothPeripheral that is attempting to pair
     */
    public void isPairing(final BluetoothPeripheralController controller, final BluetoothPeripheral peripheral) {
    }

    /**
     * Notification that a {@link BluetoothPeripheralController} has finished pairing and binding a {@link BluetoothPeripheral}
     * and both are now prepared to read.
     *
     * @param controller The BluetoothPeripheralController associated with the ready BluetoothPeripheral
     * @param peripheral The Ready and bound BluetoothPeripheral
     */
    public void isReadyToReadFromPeripheral(final BluetoothPeripheralController controller, final BluetoothPeripheral peripheral) {

    }

    /**
     * Requests the listener approval to submit any pending reading records.  A value
     * of <code>true</code> means that the requesting {@link BluetoothPeripheralController} may submit its records.
     * A value of <code>false</code> will force the controller to retain the readings until a later
     * time.
     *
     * @param controller The BluetoothPeripheralController of origin
     * @param peripheral The BluetoothPeripheral that has new reading events
     * @param reading    The list of new reading events
     * @return <code>true</code> if the reading should be submitted, otherwise <code>false</code>
     */
    public boolean shouldSubmitReadingsFromPeripheral(final BluetoothPeripheralController controller, final BluetoothPeripheral peripheral, final List<Record> reading) {
        // The default approves submission, so a subclass that doesn't override this lets the
        // controller submit readings at once.
        return true;
    }

    /**
     * Notification that a BluetoothPeripheralController has faulted in the middle of a pairing event.
     *
     * @param controller The BluetoothPeripheralController of origin
     * @param peripheral The BluetoothPeripheral that failed to pair and bind.
     */
    public void didCancelReadingForPeripheral(final BluetoothPeripheralController controller, final BluetoothPeripheral peripheral) {

    }

    /**
     * When a BluetoothPeripheralController fails to complete a reading session to due to an internal error a notification
     * can be received with the peripheral and error details.
     *
     * @param controller The BluetoothPeripheralController of origin
     * @param peripheral The BluetoothPeripheral that failed to read
     * @param error      The BluetoothError describing the failure
     */
    public void readingFailedForPeripheral(final BluetoothPeripheralController controller, final BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error) {

    }
}
