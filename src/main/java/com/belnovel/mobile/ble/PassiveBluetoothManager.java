package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles Bluetooth state based on foreground or background.  Foreground can get a callback through a listener.  Background will proxy results
 * to the application if in the background.
 */
public class PassiveBluetoothManager
{
    /** Constants for intent keys */
	static final String INTENT_KEY_PERIPHERALS = "peripherals";
	static final String INTENT_KEY_PERIPHERALS_TO_DELAY = "peripheralsToDelay";

	/** Receiver for the results from bluetooth in the background */
	private final static PassiveBluetoothReceiver receiver = new PassiveBluetoothReceiver(null);


    /** Listener for the background bluetooth events. */
	public interface BluetoothListener
	{
		/**
		 * Called when some records have been captured in the background
		 * 
		 * @param peripheral
		 * The peripheral which provided the records
		 * @param records
		 * The records captured
		 */
		public void onSuccess(final BluetoothPeripheral peripheral, final List<Record> records);
		/**
		 * Called when a reading was performed in the background and failed
		 * 
		 * @param peripheral
		 * The peripheral reported
		 * @param error
		 * The bluetooth error
		 */
		public void onFail(final BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error);
		/**
		 * Called when the background starts scanning
		 * 
		 * @param peripherals
		 * The peripherals being looked for
		 */
		public void onBackgroundScanStart(final Set<BluetoothPeripheral> peripherals);
		/** Called when the background scan is stopped. */
		public void onBackgroundScanStop();
		/**
		 * Called when a peripheral is ready to read from.
		 * 
		 * @param peripheral
		 * The peripheral now ready to read from.
		 */
		public void onPeripheralDiscovered(final BluetoothPeripheral peripheral);
	}


	/**
	 * Guarded by its own monitor. The same lock serializes starting and stopping the background
	 * service against registration changes.
	 */
	private final Set<BluetoothPeripheralController> foregroundBluetoothControllers;

	/**
	 * Runs once, from the holder class. The static receiver is registered here for the app's
	 * lifetime.
	 */
	private PassiveBluetoothManager()
    {
        foregroundBluetoothControllers = new HashSet<>();
        LocalBroadcastManager.getInstance(BelnovelMobile.getApplicationContext()).registerReceiver(receiver, PassiveBluetoothReceiver.getIntentFilter());
    }


	/**
	 * Get the instance of the passive bluetooth manager.  Singleton.
	 * 
	 * @return
	 * The bluetooth manager.
	 */
	public static PassiveBluetoothManager getInstance()
	{
		// The holder idiom creates the instance lazily on first call, and class initialization
		// makes that creation thread-safe.
		return BluetoothInstanceHolder.INSTANCE;
	}


	/**
	 * Call this to receive events in the background.  These events are triggered within the application lifecycle, not Android itself.
	 * 
	 * @param bluetoothListener
	 * The listener
	 */
	public void setBluetoothListener(final BluetoothListener bluetoothListener)
	{
		// The receiver keeps the listener only through a weak reference. The caller must keep its
		// own strong reference, or callbacks silently stop.
		receiver.setBackgroundBluetoothListener(bluetoothListener);
    }


    /**
     * Get the peripherals which are configured for passive reading
     * 
     * @return
     * The peripherals
     */
	public Set<BluetoothPeripheral> getPassivePeripherals()
	{
		return BLESharedPrefsManager.getPassivePeripherals();
	}


    /**
     * Set the background service and sets it up to use the passed peripherals.  Passing null or empty clears the set.
     * 
     * @param peripherals
     * The set of peripherals.
     */
	public void setPassivePeripherals(final Set<BluetoothPeripheral> peripherals)
	{
		// The set is saved before scanning starts, because startScanningInBackground reads the
		// peripherals back from shared preferences rather than from this argument.
		BLESharedPrefsManager.setPassivePeripherals(peripherals);

        if (peripherals != null && peripherals.size() > 0)
        {
            startScanningInBackground();
        }
        else
        {
            stopScanningInBackground();
        }
    }


	/** Call this to start scanning for receiving data on the background using the background service. */
	void startScanningInBackground()
	{
		synchronized (foregroundBluetoothControllers)
		{
			// The background service is only started while no foreground controller is registered.
			if (foregroundBluetoothControllers.size() == 0)
			{
				Intent serviceIntent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);
				serviceIntent.putExtra(INTENT_KEY_PERIPHERALS, (Serializable) BLESharedPrefsManager.getPassivePeripherals());
				BelnovelMobile.getApplicationContext().startService(serviceIntent);
			}
		}
	}
	
	/**
	 * Use this call to force a peripheral to be unavailable to the background service.
	 * 
	 * @param peripherals
	 * The peripherals that will be deferred.
	 */
	void addBackgroundDelay(final BluetoothDevice... peripherals)
	{
		final Intent serviceIntent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);
		// Each call sends a start-service intent carrying only the delay extra, and no
		// peripherals.
		serviceIntent.putExtra(INTENT_KEY_PERIPHERALS_TO_DELAY, peripherals);
		BelnovelMobile.getApplicationContext().startService(serviceIntent);
	}


	/** Stops the passive scan. */
	void stopScanningInBackground()
	{
		synchronized (foregroundBluetoothControllers)
		{
			final Intent serviceIntent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);
			BelnovelMobile.getApplicationContext().stopService(serviceIntent);
		}
	}


	/**
     * Register foreground bluetooth controller for receiving updates on activity
     * 
     * @param peripheralController
     * The controller to register
     */
	void registerForegroundBluetoothController(final BluetoothPeripheralController peripheralController)
	{
		synchronized (foregroundBluetoothControllers)
		{
			// A HashSet ignores duplicate registration of the same controller.
			foregroundBluetoothControllers.add(peripheralController);

			if (foregroundBluetoothControllers.size() > 0)
			{
				// Registering any foreground controller stops the background service.
				stopScanningInBackground();
			}
		}
	}


	/**
     * Remove foreground controller from receiving updates.
     * 
     * @param peripheralController
     * The controller to remove
     */
	void unregisterForegroundBluetoothController(final BluetoothPeripheralController peripheralController)
	{
		synchronized (foregroundBluetoothControllers)
		{
			foregroundBluetoothControllers.remove(peripheralController);
			
			// If the controller captured records, make sure the same reading peripheral is not used right away in the background.
			if(peripheralController.bluetoothController != null && (!peripheralController.bluetoothController.records.isEmpty()
					&& peripheralController.bluetoothController.bluetoothDevice.getBluetoothDevice() != null))
			{
				// The delay intent is sent before the background scan is restarted below, so the
				// service receives it first.
				addBackgroundDelay(peripheralController.bluetoothController.bluetoothDevice.getBluetoothDevice());
			}

			if (foregroundBluetoothControllers.size() == 0)
			{
				// Background scanning resumes only when the last foreground controller leaves.
				startScanningInBackground();
			}
		}
	}


	/** @return A copy of the foreground controllers in case they need to be iterated over. */
	List<BluetoothPeripheralController> getForegroundBluetoothControllers()
	{
		synchronized (foregroundBluetoothControllers)
		{
			// The copy is taken under the lock, so callers can iterate it while other threads
			// register or unregister.
			return new ArrayList<BluetoothPeripheralController>(foregroundBluetoothControllers);
		}
	}

	private static class BluetoothInstanceHolder
	{
		private static final PassiveBluetoothManager INSTANCE = new PassiveBluetoothManager();
	}
}
