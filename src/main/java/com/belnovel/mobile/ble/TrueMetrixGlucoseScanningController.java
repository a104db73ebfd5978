/*
 * Sets a glucose meter's clock through a custom characteristic. After service discovery, it finds
 * the characteristic and posts a delayed state-machine step. That step enables notifications on
 * the characteristic. The descriptor write callback then sends a two-byte configuration request,
 * and the next callback writes the current date and time. A further callback reaches DONE and
 * reports success. Each state advances machineState, so the order depends on one callback arriving
 * per write.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.common.ByteUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * TrueMetrixGlucoseScanningController is a specialized BluetoothScanningController for True Metrix
 * blood glucose meters. This controller's main task is to write the current date and time
 * to the meter's custom characteristic.
 *
 * @see BluetoothScanningController
 */
class TrueMetrixGlucoseScanningController extends BluetoothScanningController {
    /**
     * Sent as the first and second bytes of the configuration request written in
     * CONFIGURING_FOR_SETTING_DATE_TIME.
     */
    final int CONFIGURATION_REQUEST_OPERATOR = 11;
    final int SET_DATE_TIME_OPERAND = 1;
    /**
     * First byte of the date-time payload built in configureTimeInCharacteristic.
     */
    final int DATE_TIME_OPCODE = 7;

    /**
     * Copied into numberOfGattConnectRetriesAllowed by the constructor.
     */
    final int NUMBER_OF_GATT_CONNECT_RETRIES_ALLOWED = 2;

    /**
     * Delay before a step posted by runStateMachine runs.
     */
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;

    /**
     * Last step posted by runStateMachine, so removePendingStateMachineStep can cancel it.
     */
    private Runnable pendingStateMachineStep;

    /**
     * Upper case, matching the form that findCharacteristic is given.
     */
    protected static final String TRUE_METRIX_CUSTOM_SERVICE = "00A215BD-9B02-4E5A-9A65-98F1095F4755";
    protected static final String TRUE_METRIX_CUSTOM_CHARACTERISTIC = "448AF2D8-36A2-42A1-86B5-F51207C36760";

    /**
     * States in the order the machine visits them; the text is what stateMachine logs.
     */
    protected enum BelnovelBluetoothBGMTrueMetrixScanningControllerStates {
        CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION("CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION"),
        CONFIGURING_FOR_SETTING_DATE_TIME("CONFIGURING_FOR_SETTING_DATE_TIME"),
        SETTING_DATE_TIME("SETTING_DATE_TIME"),
        DONE("DONE");

        String text;

        BelnovelBluetoothBGMTrueMetrixScanningControllerStates(String str){
            text = str;
        }

        public String getText(){return text;}
    }

    /**
     * Found on service discovery and passed into the first posted step.
     */
    BluetoothGattCharacteristic discoveredCustomCharacteristic;

    /**
     * Starts at enabling notifications, the first step after discovery.
     */
    BelnovelBluetoothBGMTrueMetrixScanningControllerStates machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION;

    TrueMetrixGlucoseScanningController() {
        this.numberOfGattConnectRetriesAllowed = NUMBER_OF_GATT_CONNECT_RETRIES_ALLOWED;
    }
    /**
     * Runs the first step on mHandler after the heartbeat delay instead of inside the discovery
     * callback.
     */
    @Override
    protected void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status) {

        discoveredCustomCharacteristic = findCharacteristic(gatt,
                                                            TRUE_METRIX_CUSTOM_SERVICE,
                                                            TRUE_METRIX_CUSTOM_CHARACTERISTIC);
        runStateMachine(device, gatt, discoveredCustomCharacteristic, null, status);
    }

    void stateMachine(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
        Log.i(machineState.getText());
        switch (machineState) {
            case CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION:

                // Set first: the descriptor write's answer may come back on another thread at once.
                machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.CONFIGURING_FOR_SETTING_DATE_TIME;
                // Enabling notifications writes a descriptor, and that write's callback runs the
                // next state.
                setupNotification(device, gatt, characteristic);

                break;

            case CONFIGURING_FOR_SETTING_DATE_TIME:

                // Both ints are compile-time constants that fit in a byte, so Java narrows them
                // without a cast.
                characteristic.setValue(new byte[] { CONFIGURATION_REQUEST_OPERATOR, SET_DATE_TIME_OPERAND });

                // The state moves to SETTING_DATE_TIME only after the write is issued, and the
                // next callback writes the time.
                writeCharacteristic(device, gatt, characteristic, characteristic.getValue());

                machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.SETTING_DATE_TIME;

                break;

            case SETTING_DATE_TIME:

                // The characteristic passed in is the one from the callback that reached this
                // state.
                configureTimeInCharacteristic(characteristic);
                writeCharacteristic(device, gatt, characteristic, characteristic.getValue());

                machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.DONE;

                break;

            case DONE:
                // Reached on the callback that follows the date-time write.
                handleSuccess();
                break;
        }
    }

    /**
     * Builds seven bytes: the opcode, then year mod 100, month, day, hour, minute and second.
     * Calendar.MONTH is zero-based, so 0 is sent as 1.
     */
    private BluetoothGattCharacteristic configureTimeInCharacteristic(BluetoothGattCharacteristic characteristic) {
        Calendar cal = new GregorianCalendar();
        byte[] data = new byte[] {
                DATE_TIME_OPCODE,
                (byte) (cal.get(Calendar.YEAR) % 100),
                (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DATE),
                (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.SECOND)
        };
        characteristic.setValue(data);
        Log.i("Wrote time characteristic: " + ByteUtil.bytesToHexString(data));

        return characteristic;
    }

    @Override
    void removePendingStateMachineStep() {

        // Cancels only the step most recently posted by runStateMachine.
        mHandler.removeCallbacks(pendingStateMachineStep);
    }

    @Override
    void pairingRequestHandler(Intent intent) {
        // Pairing requests are only logged; no action is taken.
        Log.d("PairReceiver, ACTION_PAIRING_REQUEST: no action taken");
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        setState(BluetoothController.ControllerState.READING);
        // Notifications enter the state machine with GATT_SUCCESS and mark the controller as
        // reading.
        stateMachine(device, gatt, characteristic, null, BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(device, gatt, descriptor, status);
        // Passes the descriptor's own characteristic, so the next state writes to the
        // characteristic whose notifications were just enabled.
        stateMachine(device, gatt, descriptor.getCharacteristic(), descriptor, status);
    }

    /**
     * Each call replaces pendingStateMachineStep, so an earlier step that is still pending can no
     * longer be cancelled.
     */
    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        pendingStateMachineStep = new Runnable() {
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(pendingStateMachineStep, STATE_MACHINE_HEARTBEAT_MS);
    }
}
