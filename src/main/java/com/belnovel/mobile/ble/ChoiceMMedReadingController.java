/*
 * Drives a reading session with a measuring device through a string-keyed state machine. After
 * service discovery it enables notifications on four channel characteristics one at a time, writes
 * a fixed pairing command, then waits for a record. Raw GATT callbacks pass through
 * mapRawEventToActualEvent, which inspects the changed characteristic or written descriptor and
 * turns it into a machine event, so each state's runnable starts the next GATT step only after the
 * previous step's success event. Channel 1 notifications carry the pair result and channel 4
 * notifications carry the reading; subclasses decode the reading in createRecord, and records
 * collect in the shared records list until the success state submits them.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Subclasses supply only createRecord; the channel order, the pairing step and the event mapping
 * are all fixed here.
 */
abstract class ChoiceMMedReadingController extends BLEReadingController {

    private static final String FSM_STATE_REGISTER_CHANNEL_1 = "stateRegisterChannel1";
    private static final String FSM_STATE_REGISTER_CHANNEL_2 = "stateRegisterChannel2";
    private static final String FSM_STATE_REGISTER_CHANNEL_3 = "stateRegisterChannel3";
    private static final String FSM_STATE_REGISTER_CHANNEL_4 = "stateRegisterChannel4";
    private static final String FSM_STATE_PAIRING_COMMAND = "statePairingCommand";

    private static final String FSM_EVENT_NOTIFY_CHANNEL1_SUCCESS = "eventNotifyChannel1Success";
    private static final String FSM_EVENT_NOTIFY_CHANNEL2_SUCCESS = "eventNotifyChannel2Success";
    private static final String FSM_EVENT_NOTIFY_CHANNEL3_SUCCESS = "eventNotifyChannel3Success";
    private static final String FSM_EVENT_NOTIFY_CHANNEL4_SUCCESS = "eventNotififyChannel4Success";
    private static final String FSM_EVENT_NOTIFY_FAIL = "eventNotifyFail";

    /**
     * Short UUID fragments that compareUuid matches against full characteristic UUIDs. WRITE_UUID
     * receives the pairing command, and the four channels are registered for notifications in
     * numeric order.
     */
    private static final String WRITE_UUID = "CD20";
    private static final String channel1UUID = "CD01";
    private static final String channel2UUID = "CD02";
    private static final String channel3UUID = "CD03";
    private static final String channel4UUID = "CD04";

    /**
     * Raw bytes of the pairing command. The same array is set on the characteristic and passed to
     * writeCharacteristic.
     */
    private byte[] pairingValue = new byte[]{-86, 85, 4, -79, 0, 0, -75};

    @Override
    protected void setupFSM() {
        Log.d("BLEChoiceMMedReadingController -- Settings up FSM");
        // Starts from an empty machine so that states from a previous setup are not kept.
        mFSM.clear();

        // The initial state runs nothing on entry. It leaves only on eventServicesDiscovered,
        // which moves to channel 1, or on a disconnect.
        BelnovelFSMState stateServiceDiscovery = new BelnovelFSMState("stateServiceDiscovery", null);
        stateServiceDiscovery.addTransition("eventServicesDiscovered", FSM_STATE_REGISTER_CHANNEL_1);
        stateServiceDiscovery.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateServiceDiscovery);
        mFSM.setCurrentState("stateServiceDiscovery");

        // Each register state runs its REQUEST_NOTIFY runnable. The matching per-channel success
        // event, produced from the descriptor write in mapRawEventToActualEvent, moves on to the
        // next channel, while a notify failure or a disconnect ends in stateReadingFail.
        BelnovelFSMState stateRegisterChannel1 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_1, REQUEST_NOTIFY_CHANNEL1);
        stateRegisterChannel1.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
        stateRegisterChannel1.addTransition("eventGattDisconnect", "stateReadingFail");
        stateRegisterChannel1.addTransition(FSM_EVENT_NOTIFY_CHANNEL1_SUCCESS, FSM_STATE_REGISTER_CHANNEL_2);
        mFSM.addState(stateRegisterChannel1);

        BelnovelFSMState stateRegisterChannel2 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_2, REQUEST_NOTIFY_CHANNEL2);
        stateRegisterChannel2.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
        stateRegisterChannel2.addTransition("eventGattDisconnect", "stateReadingFail");
        stateRegisterChannel2.addTransition(FSM_EVENT_NOTIFY_CHANNEL2_SUCCESS, FSM_STATE_REGISTER_CHANNEL_3);
        mFSM.addState(stateRegisterChannel2);

        BelnovelFSMState stateRegisterChannel3 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_3, REQUEST_NOTIFY_CHANNEL3);
        stateRegisterChannel3.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
        stateRegisterChannel3.addTransition("eventGattDisconnect", "stateReadingFail");
        stateRegisterChannel3.addTransition(FSM_EVENT_NOTIFY_CHANNEL3_SUCCESS, FSM_STATE_REGISTER_CHANNEL_4);
        mFSM.addState(stateRegisterChannel3);

        BelnovelFSMState stateRegisterChannel4 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_4, REQUEST_NOTIFY_CHANNEL4);
        stateRegisterChannel4.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
        stateRegisterChannel4.addTransition("eventGattDisconnect", "stateReadingFail");
        // Pairing starts only after channel 4 is registered, so all four notifications are active
        // before the pairing command is sent and its reply on channel 1 can be received.
        stateRegisterChannel4.addTransition(FSM_EVENT_NOTIFY_CHANNEL4_SUCCESS, FSM_STATE_PAIRING_COMMAND);
        mFSM.addState(stateRegisterChannel4);

        BelnovelFSMState statePair = new BelnovelFSMState(FSM_STATE_PAIRING_COMMAND, REQUEST_PAIR_COMMAND);
        // The write-success callback for the pairing command is ignored here, because the pair
        // outcome arrives later as a channel 1 notification.
        statePair.addIgnoreEvent("eventCharacteristicWriteSuccess");
        statePair.addTransition("eventGattDisconnect", "stateReadingFail");
        statePair.addTransition("eventPairFail", "stateReadingFail");
        statePair.addTransition("eventPairSuccess", "stateReading");
        // A record may arrive before the pair result, so the pairing state also accepts it and
        // goes straight to success.
        statePair.addTransition("eventRecordReceived", "stateReadingSuccess");
        statePair.addTransition("eventReadFail", "stateReadingFail");
        mFSM.addState(statePair);

        // Waits with no entry action until channel 4 delivers a record that createRecord accepts.
        BelnovelFSMState stateReading = new BelnovelFSMState("stateReading", null);
        stateReading.addTransition("eventGattDisconnect", "stateReadingFail");
        stateReading.addTransition("eventReadFail", "stateReadingFail");
        stateReading.addTransition("eventRecordReceived", "stateReadingSuccess");
        mFSM.addState(stateReading);

        // Reading Success
        BelnovelFSMState stateReadingSuccess = new BelnovelFSMState("stateReadingSuccess", SUBMIT_RECORDS);
        // Disconnects after a finished session are ignored, so they cannot move the machine out of
        // a terminal state.
        stateReadingSuccess.addIgnoreEvent("eventGattDisconnect");
        mFSM.addState(stateReadingSuccess);

        // Reading Fail
        BelnovelFSMState stateReadingFail = new BelnovelFSMState("stateReadingFail", FAIL);
        stateReadingFail.addIgnoreEvent("eventGattDisconnect");
        mFSM.addState(stateReadingFail);
    }

    @Override
    protected synchronized String mapRawEventToActualEvent(final String newEventType) {
        Log.d("ChoiceMmedSPO2ReadingController -- mapping event: " + newEventType);
        String eventType = newEventType;
        switch (newEventType) {
            case "eventCharacteristicChanged":
                String uuidString = bluetoothGattCharacteristic.getUuid().toString();
                if (compareUuid(uuidString, channel1UUID)) {
                    Log.d("Parsing channel 1 characteristics");
                    // Byte 4 of a channel 1 notification is read as an unsigned status. A value of
                    // 0 maps to eventPairSuccess, and any other value, for example 3, maps to
                    // eventPairFail.
                    int error = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                    eventType = error == 0 ? "eventPairSuccess" : "eventPairFail";
                    break;
                } else if (compareUuid(uuidString, channel4UUID)) {
                    Log.d("Parsing channel 4 characteristic");
                    // A null from createRecord means the subclass rejected the payload; it becomes
                    // eventReadFail and nothing is added to records.
                    Record record = createRecord(bluetoothGattCharacteristic);
                    if (record != null) {
                        // The record is added before the event is returned, so it is already in
                        // the list when stateReadingSuccess runs SUBMIT_RECORDS.
                        records.add(record);
                        eventType = "eventRecordReceived";
                    } else {
                        eventType = "eventReadFail";
                    }
                    break;
                }
                // other channels carry nothing this controller reads
                eventType = FSM_EVENT_IGNORE;
                break;
            case "eventDescriptorWriteSuccess":
                // Descriptor-write successes are told apart by the characteristic that owns the
                // descriptor. Each channel's registration therefore yields its own event, and only
                // the state waiting for that channel advances.
                uuidString = bluetoothGattDescriptor.getCharacteristic().getUuid().toString();
                if (compareUuid(uuidString, channel1UUID)) {
                    eventType = FSM_EVENT_NOTIFY_CHANNEL1_SUCCESS;
                    break;
                } else if (compareUuid(uuidString, channel2UUID)) {
                    eventType = FSM_EVENT_NOTIFY_CHANNEL2_SUCCESS;
                    break;
                } else if (compareUuid(uuidString, channel3UUID)) {
                    eventType = FSM_EVENT_NOTIFY_CHANNEL3_SUCCESS;
                    break;
                } else if (compareUuid(uuidString, channel4UUID)) {
                    eventType = FSM_EVENT_NOTIFY_CHANNEL4_SUCCESS;
                    break;
                }
                // unknown channel is treated as a failed notification registration
            case "eventDescriptorWriteFail":
                eventType = FSM_EVENT_NOTIFY_FAIL;
                break;
            // A failed characteristic write is reported as a pair failure, which the pairing state
            // turns into stateReadingFail.
            case "eventCharacteristicWriteFail":
                eventType = "eventPairFail";
                break;
            case "eventCharacteristicWriteSuccess":
            // Write success and all other events go to the base mapping; the pairing state then
            // ignores the resulting write-success event.
            default:
                eventType = super.mapRawEventToActualEvent(eventType);
        }
        return eventType;
    }

    @Override
    protected void reset() {
        // Only the collected records are cleared; setupFSM rebuilds the state machine separately.
        records.clear();
    }

    protected String getReadingServiceUUID() {
        // Runs a fresh service discovery and blocks the calling thread until the first result
        // arrives. Every notify and pair runnable calls this, so discovery repeats for each step.
        // Returns null when no service matches.
        List<BluetoothGattService> services = bluetoothGatt.discoverServices().toBlocking().first().getBluetoothGattServices();
        String uuid = null;
        for (BluetoothGattService service : services) {
            // Takes the first service whose UUID starts with the peripheral's reading-service
            // prefix.
            if (service.getUuid().toString().startsWith(getBluetoothPeripheral().getReadingServiceUUID())) {
                uuid = service.getUuid().toString();
                break;
            }
        }
        return uuid;

    }

    /**
     * The four notify runnables differ only in their channel. Each resolves the service again and
     * enables notifications; the descriptor-write callback that follows drives the next
     * transition.
     */
    private Runnable REQUEST_NOTIFY_CHANNEL1 = new Runnable() {
        @Override
        public void run() {
            Log.d("ChoiceMmedSPO2ReadingController -- Requesting notifications");
            String serviceUuid = getReadingServiceUUID();
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, serviceUuid, channel1UUID);
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    private Runnable REQUEST_NOTIFY_CHANNEL2 = new Runnable() {
        @Override
        public void run() {
            Log.d("ChoiceMmedSPO2ReadingController -- Requesting notifications");
            String serviceUuid = getReadingServiceUUID();
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, serviceUuid, channel2UUID);
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    private Runnable REQUEST_NOTIFY_CHANNEL3 = new Runnable() {
        @Override
        public void run() {
            Log.d("ChoiceMmedSPO2ReadingController -- Requesting notifications");
            String serviceUuid = getReadingServiceUUID();
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, serviceUuid, channel3UUID);
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    private Runnable REQUEST_NOTIFY_CHANNEL4 = new Runnable() {
        @Override
        public void run() {
            Log.d("ChoiceMmedSPO2ReadingController -- Requesting notifications");
            String serviceUuid = getReadingServiceUUID();
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, serviceUuid, channel4UUID);
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    /**
     * Entry action of stateReadingSuccess, which hands the accumulated records to the base success
     * handling.
     */
    private Runnable SUBMIT_RECORDS = new Runnable() {
        @Override
        public void run() {
            handleSuccess();
        }
    };

    private Runnable REQUEST_PAIR_COMMAND = new Runnable() {
        @Override
        public void run() {
            Log.d("ChoiceMmedSPO2ReadingController -- Requesting pair");
            String serviceUuid = getReadingServiceUUID();
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, serviceUuid, WRITE_UUID);
            // If the write characteristic is not found, nothing is written and this step produces
            // no pair event.
            if (characteristic != null) {
                characteristic.setValue(pairingValue);
                writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, pairingValue);
            }
        }
    };

    /**
     * Entry action of stateReadingFail.
     */
    private Runnable FAIL = new Runnable() {
        @Override
        public void run() {
            fail();
        }
    };

    private Runnable DONE = new Runnable() {
        @Override
        public void run() {
            haltOperation();
        }
    };

    @Override
    protected boolean isCorrectPeripheral(@NonNull final RxBleDevice device, @NonNull final byte[] scanRecord) {
        boolean ret = false;
        CompatScanRecord record = CompatScanRecord.parseFromBytes(scanRecord);
        if (record != null && (isCorrectName(device.getName()) || isCorrectName(record.getDeviceName())) && record.getServiceUuids() != null) {
            for (ParcelUuid parcel : record.getServiceUuids()) {
                if (parcel.toString().startsWith(getBluetoothPeripheral().getReadingServiceUUID())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Decodes a channel 4 notification into a record, or returns null, which the event mapping
     * reports as eventReadFail.
     */
    protected abstract Record createRecord(BluetoothGattCharacteristic characteristic);
}
