package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * BluetoothProxy is used to send BT results via the App's context and Intents.
 *
 */
class PassiveBluetoothProxy
{
    /*Intents are used to communicate between BluetoothService and the App's context.  This is the context used when
     * the App isn't foregrounded. */

    /** Message action commands from App */
    final static String ACTION_START_SCAN = "com.belnovel.mobile.bluetooth.scan_start";
    /**
     * The action strings are shared with PassiveBluetoothReceiver's switch. Changing one here
     * changes what the receiver matches.
     */
    final static String ACTION_STOP_SCAN = "com.belnovel.mobile.bluetooth.scan_stop";

    /** Results to app */
    final static String ACTION_READY_TO_READ = "com.belnovel.mobile.bluetooth.read_ready";
    final static String ACTION_READ_SUCCESS = "com.belnovel.mobile.bluetooth.read_success";
    final static String ACTION_READ_FAIL = "com.belnovel.mobile.bluetooth.read_fail";
    final static String ACTION_DISCONNECTED = "com.belnovel.mobile.bluetooth.read_disconnected";

    /** Local broadcast manager used to deliver the messages */
    private final LocalBroadcastManager broadcastManager;


    /**
     * PassiveBluetoothProxy Ctor
     */
    PassiveBluetoothProxy()
    {
        // Uses the application context from BelnovelMobile. The other constructor takes an explicit
        // context.
        broadcastManager = LocalBroadcastManager.getInstance(BelnovelMobile.getApplicationContext());
    }


    /**
     * PassiveBluetoothProxy Ctor
     *
     * @param appContext Application or Activity Context
     */
    PassiveBluetoothProxy(final Context appContext)
    {
        broadcastManager = LocalBroadcastManager.getInstance(appContext);
    }


    /**
     * Create the Intent Filter mask.
     *
     * @return an IntentFilter that can filter the scan and read messages
     */
    static IntentFilter createIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        // An action not added here never reaches the receiver, even if its switch handles that
        // action.
        intentFilter.addAction(ACTION_STOP_SCAN);
        intentFilter.addAction(ACTION_READY_TO_READ);
        intentFilter.addAction(ACTION_START_SCAN);
        intentFilter.addAction(ACTION_READ_SUCCESS);
        intentFilter.addAction(ACTION_READ_FAIL);

        return intentFilter;
    }


    /**
     * Notify App that scanning has started.
     */
    void notifyStartScan(final HashSet<BluetoothPeripheral> filteredPeripherals)
    {
        final Intent startIntent = new Intent(ACTION_START_SCAN);
        // A HashSet is passed because the receiver parses this extra as a HashSet.
        startIntent.putExtra(PassiveBluetoothReceiver.PERIPHERALS_KEY, filteredPeripherals);
        sendLocalBroadcast(startIntent);
    }


    /**
     * Notify App that scanning has stopped.
     */
    void notifyStopScan()
    {
        final Intent stopIntent = new Intent(ACTION_STOP_SCAN);
        sendLocalBroadcast(stopIntent);
    }


    /**
     * Notify App that a device is ready to read.
     *
     * @param peripheral The device that is ready
     */
    void notifyReadyToRead(final Peripheral peripheral)
    {
        final Intent readyIntent = new Intent(ACTION_READY_TO_READ);
        readyIntent.putExtra(PassiveBluetoothReceiver.PERIPHERAL_KEY, peripheral);
        sendLocalBroadcast(readyIntent);
    }


    /**
     * Notify App of reading success.
     *
     * @param records The received records
     */
    void notifyReadSuccess(final List<Record> records, final Peripheral peripheral)
    {
        final Intent readSuccessIntent = new Intent(ACTION_READ_SUCCESS);
        // The records are copied into an ArrayList, because putExtra needs a Serializable type and
        // the List interface is not one.
        final ArrayList<Record> storeRecords = new ArrayList<>(records);
        readSuccessIntent.putExtra(PassiveBluetoothReceiver.RECORDS_KEY, storeRecords);
        // The key constants come from PassiveBluetoothReceiver, so sender and receiver use the
        // same names.
        readSuccessIntent.putExtra(PassiveBluetoothReceiver.PERIPHERAL_KEY, peripheral);
        sendLocalBroadcast(readSuccessIntent);
    }


    /**
     * Notify App of reading fail.
     *
     * @param peripheral The device whose reading failed
     * @param error      What went wrong
     */
    void notifyReadFail(final Peripheral peripheral, final BluetoothPeripheralController.BluetoothError error)
    {
        final Intent readFailIntent = new Intent(ACTION_READ_FAIL);
        readFailIntent.putExtra(PassiveBluetoothReceiver.PERIPHERAL_KEY, peripheral);
        // The error is put in as a Serializable extra, and the receiver casts it back to
        // BluetoothError.
        readFailIntent.putExtra(PassiveBluetoothReceiver.ERROR_KEY, error);
        sendLocalBroadcast(readFailIntent);
    }


    /**
     * Prefer local broadcasts to global.
     *
     * @param intent Broadcast message to send
     */
    private void sendLocalBroadcast(final @NonNull Intent intent)
    {
        final Context context = BelnovelMobile.getApplicationContext();
        // When the application context is null, the broadcast is dropped without notice.
        if (context != null && broadcastManager != null)
        {
            // Local broadcasts are delivered only within this app's process.
            broadcastManager.sendBroadcast(intent);
        }
    }
}
