package com.belnovel.mobile.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnovel.common.IntentHelper;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handler for receiving messages from the bluetooth context.
 */
public class PassiveBluetoothReceiver extends BroadcastReceiver
{
    /** Keys for intent payloads */
	public final static String PERIPHERAL_KEY = "peripheral";
	/**
	 * These keys must match the ones PassiveBluetoothProxy uses when it puts the extras.
	 */
	public final static String PERIPHERALS_KEY = "peripherals";
	public final static String RECORDS_KEY = "records";
    public final static String ERROR_KEY = "error";

    /** Applications listener for notifications */
	private WeakReference<PassiveBluetoothManager.BluetoothListener> backgroundListener = new WeakReference<PassiveBluetoothManager.BluetoothListener>(null);

    /**
     * Create a receiver.
     *
     * @param backgroundListener Background listener to be notified on, or null
     */
    public PassiveBluetoothReceiver(final PassiveBluetoothManager.BluetoothListener backgroundListener)
    {
        // A null listener is allowed. Callbacks are then skipped until one is set.
        setBackgroundBluetoothListener(backgroundListener);
    }


    /**
     * Retrieves the intent filter masks necessary to ensure we are listening for all passive bluetooth messages.
     *
     * @return Intent filter defining needed messages
     */
    static IntentFilter getIntentFilter()
    {
        return PassiveBluetoothProxy.createIntentFilter();
    }


    /**
     * Handles messages delivered from the BluetoothService context.
     *
     * @param context supplied by the system
     * @param intent incoming message
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (context != null && intent != null)
        {
            // Every extra is read regardless of action. getSerializableExtra returns null for
            // extras the sending action did not include.
            final BluetoothPeripheral peripheral = (BluetoothPeripheral) intent.getSerializableExtra(PERIPHERAL_KEY);
            // Because of generic erasure, getClass here yields the raw HashSet and ArrayList
            // classes.
            final HashSet<BluetoothPeripheral> peripherals = IntentHelper.parseSerializable(intent, PERIPHERALS_KEY, new HashSet<BluetoothPeripheral>().getClass());
            final ArrayList<Record> records = IntentHelper.parseSerializable(intent, RECORDS_KEY, new ArrayList<Record>().getClass());
            final BluetoothPeripheralController.BluetoothError error = (BluetoothPeripheralController.BluetoothError) intent.getSerializableExtra(ERROR_KEY);

            // Process the Intent messages.
            switch (intent.getAction())
            {
                case PassiveBluetoothProxy.ACTION_START_SCAN:
                    onScanStarted(peripherals);
                    break;

                case PassiveBluetoothProxy.ACTION_STOP_SCAN:
                    onScanStopped();
                    break;

                case PassiveBluetoothProxy.ACTION_READY_TO_READ:
                    onReadyToRead(peripheral);
                    break;

                case PassiveBluetoothProxy.ACTION_READ_SUCCESS:
                    onRecordsCaptured(peripheral, records);
                    break;

                case PassiveBluetoothProxy.ACTION_READ_FAIL:
                    onReadFailed(peripheral, error);
                    break;
            }
        }
    }


    /**
     * Send callback to application that bluetooth records were captured
     * 
     * @param peripheral
     * The peripheral from which records were captured
     * @param records
     * The records captured
     */
    protected void onRecordsCaptured(final BluetoothPeripheral peripheral, final List<Record> records)
    {
        // When the listener has been collected or was never set, the callback is dropped.
        final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
        if (listener != null)
        {
            listener.onSuccess(peripheral, records);
        }
    }


    /**
     * Send callback to application that bluetooth capture failed
     * 
     * @param peripheral
     * The peripheral for which the failure occurred.
     * @param error
     * The error which occurred
     */
    protected void onReadFailed(final BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error)
    {
        final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
        if (listener != null)
        {
            listener.onFail(peripheral, error);
        }
    }


    /**
     * Send callback that a peripheral is ready for reading
     * 
     * @param peripheral
     * The ready peripheral
     */
    protected void onReadyToRead(final BluetoothPeripheral peripheral)
    {
        final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
        if (listener != null)
        {
            listener.onPeripheralDiscovered(peripheral);
        }
    }


    /**
     * Send reading start callback
     * 
     * @param peripherals
     * The peripherals being scanned for
     */
    protected void onScanStarted(final Set<BluetoothPeripheral> peripherals)
    {
        final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
        if (listener != null)
        {
            listener.onBackgroundScanStart(peripherals);
        }
    }
    
    
    /**
     * Send reading stopped callback
     */
    protected void onScanStopped()
    {
        final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
        if (listener != null)
        {
            listener.onBackgroundScanStop();
        }
    }


    /**
     * Optionally set the listener.
     *
     * @param backgroundListener Background listener to be notified on, or null
     */
    public void setBackgroundBluetoothListener(final PassiveBluetoothManager.BluetoothListener backgroundListener)
    {
        // A new reference replaces the old one. Passing null silences every callback.
        this.backgroundListener = new WeakReference<PassiveBluetoothManager.BluetoothListener>(backgroundListener);
    }
}
