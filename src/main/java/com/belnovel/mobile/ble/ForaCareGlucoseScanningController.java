/*
 * Runs a short exchange with a glucose meter over Bluetooth LE: it enables indications on the
 * custom characteristic, sets the device clock, then sends the shutoff command.
 * onServicesDiscovered finds the characteristic and posts the first step. Descriptor-write and
 * characteristic-changed callbacks then call stateMachine directly, and each accepted reply moves
 * machineState one step on. No measurements are read. handleSuccess runs when a later call arrives
 * in DONE.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.common.ByteUtil;

class ForaCareGlucoseScanningController extends BluetoothScanningController {

    /**
     * Delay applied to steps posted by runStateMachine.
     */
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    /**
     * Starts at SEND_CUSTOM_INDICATION_COMMAND; every state it moves through is handled in the
     * switch below.
     */
    private ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState =
            ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;

    /**
     * Set in onServicesDiscovered; every write in stateMachine targets it.
     */
    private BluetoothGattCharacteristic discoveredCustomCharacteristic;
    private Runnable pendingStateMachineStep;

    @Override
    protected void onServicesDiscovered(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, int status) {
        // Must be found before the first step runs, since each request case writes to it.
        discoveredCustomCharacteristic = findCharacteristic(rxBleConnection, ForaCareBaseController.FORACARE_CUSTOM_SERVICE, ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);
        runStateMachine(rxBleDevice, rxBleConnection, null, null, status);
    }


    /**
     * Follows the reading controller's sequence up to the clock reply, which here leads straight
     * to shutoff instead of serial and record requests. Replies are checked against the custom
     * characteristic and CUSTOM_CONFIGURATION_DATA_LENGTH.
     */
    void stateMachine(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, BluetoothGattCharacteristic characteristic,
                      BluetoothGattDescriptor descriptor, int status) {
        Log.i(machineState.getText());
        byte[] outboundCommandBytes = new byte[ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH];
        switch (machineState) {

            case SEND_CUSTOM_INDICATION_COMMAND:
                // The state moves first, so the descriptor-write acknowledgment runs the clock
                // request.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                writeClientCharacteristicConfigurationDescriptorProperty(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic);
                break;

            case SEND_WRITE_CLOCK_TIME_REQUEST:
                ByteUtil.setByteArray(outboundCommandBytes, ForaCareBaseController.WRITE_CLOCK_TIME);
                // ForaCareBaseController adds its clock data before the checksum is computed over
                // the buffer.
                ForaCareBaseController.setWriteClockData(outboundCommandBytes);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(outboundCommandBytes));
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;

            case LISTEN_FOR_CLOCK_TIME: {
                // Replies from other characteristics, or shorter ones, leave the state unchanged
                // so the next callback is awaited.
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                }
                byte[] responsecode = characteristic.getValue();
                if (responsecode.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                    break;
                }
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                Log.i(machineState.getText());
            }
            // falls through: the shutoff request is sent right away

            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                // handleSuccess runs on the next stateMachine call after this write.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;

            case DONE:
                handleSuccess();
                break;

            default:
                break;
        }
    }

    @Override
    void removePendingStateMachineStep() {
        // Cancels only the most recently posted step, which here is the opening one.
        mHandler.removeCallbacks(pendingStateMachineStep);
    }

    @Override
    protected void connectToBluetoothPeripheral(RxBleDevice rxBleDevice) {
        Log.d("connectToBluetoothPeripheral: connecting");
        // Common filters are registered before the GATT connection is started.
        registerCommonFilters();
        belnovelConnectGatt(rxBleDevice, false);
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, BluetoothGattCharacteristic characteristic) {
        // Unlike the reading controller, no controller state is set before the reply is handled.
        stateMachine(rxBleDevice, rxBleConnection, characteristic, null, 0);
    }

    // this is used to determine when the INDICATION ack has been received -- ACK is the descriptor updated
    @Override
    void onDescriptorWrite(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, BluetoothGattDescriptor descriptor, int status) {
        // note: these callback descriptors can be on base class but the stateMachine is different
        super.onDescriptorWrite(rxBleDevice, rxBleConnection, descriptor, status);
        // Passes the acknowledged descriptor with a null characteristic; this is what advances
        // SEND_WRITE_CLOCK_TIME_REQUEST after indications are enabled.
        stateMachine(rxBleDevice, rxBleConnection, null, descriptor, status);
    }

    /**
     * Posts a stateMachine call after 20 ms with its arguments captured. In this class it is
     * called only from onServicesDiscovered, to start the exchange.
     */
    void runStateMachine(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection, final BluetoothGattCharacteristic characteristic,
                         final BluetoothGattDescriptor descriptor, final int status) {
        // if writes and reads get into a quick state, allow other processes to take precedence on the handler queue
        pendingStateMachineStep = new Runnable() {
            @Override
            public void run() {
                stateMachine(rxBleDevice, rxBleConnection, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(pendingStateMachineStep, STATE_MACHINE_HEARTBEAT_MS);
    }
}
