/*
 * Base for GATT-connected Bluetooth controllers that turn each connection callback into a named
 * event for a BelnovelFSM. Each callback first stores the latest device, connection and, where
 * given, characteristic or descriptor in fields. It then picks a success or fail event from the
 * status and posts it after passing it through mapRawEventToActualEvent. Because the fields are
 * set before posting, whatever handles the event can read them. Subclasses supply setupFSM to
 * build the machine and reset to clear their own state. Connecting runs setupFSM, reset and then
 * service discovery, in that order.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;

abstract class BLEController extends BluetoothController {

    static final String FSM_EVENT_IGNORE = "eventIgnore";
    protected static final String FSM_EVENT_GATT_DISCONNECT = "eventGattDisconnect";
    protected static final String FSM_EVENT_PAIR_FAIL = "eventPairFail";
    protected static final String FSM_EVENT_PAIR_SUCCESS = "eventPairSuccess";
    protected static final String FSM_EVENT_CHARACTERISTIC_READ_SUCCESS = "eventCharacteristicReadSuccess";
    protected static final String FSM_EVENT_CHARACTERISTIC_READ_FAIL = "eventCharacteristicReadFail";
    protected static final String FSM_EVENT_CHARACTERISTIC_WRITE_SUCCESS = "eventCharacteristicWriteSuccess";
    protected static final String FSM_EVENT_CHARACTERISTIC_WRITE_FAIL = "eventCharacteristicWriteFail";
    protected static final String FSM_EVENT_CHARACTERISTIC_CHANGED = "eventCharacteristicChanged";
    protected static final String FSM_EVENT_SERVICES_DISCOVERED = "eventServicesDiscovered";
    protected static final String FSM_EVENT_DESCRIPTOR_WRITE_SUCCESS = "eventDescriptorWriteSuccess";
    protected static final String FSM_EVENT_DESCRIPTOR_WRITE_FAIL = "eventDescriptorWriteFail";
    protected static final String FSM_EVENT_DESCRIPTOR_READ_SUCCESS = "eventDescriptorReadSuccess";
    protected static final String FSM_EVENT_DESCRIPTOR_READ_FAIL = "eventDescriptorReadFail";

    /**
     * Created per instance but only usable after setupFSM configures it; isReady tells
     * onGattDisconnected whether that has happened.
     */
    protected BelnovelFSM mFSM = new BelnovelFSM();
    protected BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
    protected BluetoothGattDescriptor bluetoothGattDescriptor = null;
    /**
     * Holds the RxBleConnection of the current link; being non-null also marks that a connection
     * was made, which onGattDisconnected and handleThrowable test.
     */
    protected RxBleConnection bluetoothGatt;

    @Override
    protected void onGattConnected(RxBleDevice device, RxBleConnection finalGatt, int status) {
        bluetoothGatt = finalGatt;
        bluetoothDevice = device;
        Log.d("BLEController -- Gatt connected " + getClass().getName() + " controller");
        setupFSM();
        reset();
        discoverServices(device, finalGatt);
    }

    @Override
    protected void onGattDisconnected(RxBleDevice device, RxBleConnection finalGatt, int status) {
        Log.d("BLEController -- Gatt disconnected for " + getClass().getName() + " controller");
        // Only overwrites a connection that was already set, so a disconnect before any connect
        // leaves it null and handleThrowable keeps passing errors up.
        if (bluetoothGatt != null) {
            bluetoothGatt = finalGatt;
        }

        // A disconnect can arrive before onGattConnected ever built the machine, so it is set up
        // here to have somewhere to post the event.
        if (!mFSM.isReady()) {
            setupFSM();
        }

        String event = FSM_EVENT_GATT_DISCONNECT;
        String translation = mapRawEventToActualEvent(event);
        mFSM.postEvent(translation);
    }

    @Override
    void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status) {
        Log.d("BLEController -- onServicesDiscovered");
        bluetoothDevice = device;
        bluetoothGatt = gatt;
        String event = FSM_EVENT_SERVICES_DISCOVERED;
        String translation = mapRawEventToActualEvent(event);
        mFSM.postEvent(translation);
    }

    @Override
    void onCharacteristicRead(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d("BLEController -- onCharacteristicRead " + characteristic.getUuid().toString().toUpperCase());
        bluetoothDevice = device;
        bluetoothGatt = gatt;
        bluetoothGattCharacteristic = characteristic;
        String event;
        // Any status other than GATT_SUCCESS counts as a failed read.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            event = FSM_EVENT_CHARACTERISTIC_READ_SUCCESS;
        } else {
            event = FSM_EVENT_CHARACTERISTIC_READ_FAIL;
        }
        String translation = mapRawEventToActualEvent(event);
        mFSM.postEvent(translation);
    }

    @Override
    void onCharacteristicWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d("BLEController -- onCharacteristicWrite " + characteristic.getUuid().toString().toUpperCase());
        bluetoothDevice = device;
        bluetoothGatt = gatt;
        bluetoothGattCharacteristic = characteristic;
        String event;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            event = FSM_EVENT_CHARACTERISTIC_WRITE_SUCCESS;
        } else {
            event = FSM_EVENT_CHARACTERISTIC_WRITE_FAIL;
        }
        String translation = mapRawEventToActualEvent(event);
        mFSM.postEvent(translation);
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        // Marks the controller as reading before posting; change notifications carry no status, so
        // this path has no fail event.
        setState(BluetoothController.ControllerState.READING);
        Log.d("BLEController -- onCharacteristicChanged " + characteristic.getUuid().toString().toUpperCase());
        bluetoothDevice = device;
        bluetoothGatt = gatt;
        bluetoothGattCharacteristic = characteristic;
        String event = FSM_EVENT_CHARACTERISTIC_CHANGED;
        String translation = mapRawEventToActualEvent(event);
        mFSM.postEvent(translation);
    }

    @Override
    void onDescriptorRead(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d("BLEController -- onCharacteristicRead " + descriptor.getUuid().toString().toUpperCase());
        bluetoothDevice = device;
        bluetoothGatt = gatt;
        bluetoothGattDescriptor = descriptor;
        String event;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            event = FSM_EVENT_DESCRIPTOR_READ_SUCCESS;
        } else {
            event = FSM_EVENT_DESCRIPTOR_READ_FAIL;
        }
        String translation = mapRawEventToActualEvent(event);
        mFSM.postEvent(translation);
    }

    @Override
    void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d("BLEController -- onDescriptorWrite " + descriptor.getUuid().toString().toUpperCase());
        bluetoothDevice = device;
        bluetoothGatt = gatt;
        bluetoothGattDescriptor = descriptor;
        String event;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            event = FSM_EVENT_DESCRIPTOR_WRITE_SUCCESS;
        } else {
            event = FSM_EVENT_DESCRIPTOR_WRITE_FAIL;
        }
        String translation = mapRawEventToActualEvent(event);
        mFSM.postEvent(translation);
    }

    /**
     * A peripheral that drops the link fails every stream on it with BleDisconnectedException; once
     * connected, the machine gets that disconnect as eventGattDisconnect, which its states handle.
     */
    @Override
    void handleThrowable(Throwable error) {
        // Any other error, or a BleDisconnectedException while no connection has been stored,
        // still goes to the superclass.
        if (!(error instanceof BleDisconnectedException && bluetoothGatt != null)) {
            super.handleThrowable(error);
        }
    }

    protected abstract void setupFSM();

    protected abstract void reset();

    /**
     * Identity by default, so each raw name is posted unchanged; an override can send one raw
     * event to a different machine event.
     */
    protected String mapRawEventToActualEvent(String rawEvent) {
        return rawEvent;
    }

    /**
     * Reports a CommunicationFailure through handleError, for subclasses to call when the exchange
     * with the peripheral breaks down.
     */
    protected void fail() {
        handleError(BluetoothPeripheralController.BluetoothError.CommunicationFailure);
    }

}
