package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;

/**
 * Keeps only the most recent reading that passes the status and range checks. It reports that
 * reading 5 seconds after the first valid one arrives.
 */
class NoninReadingController extends BluetoothReadingController
{
    /** Handler for the po reading timeout */
	private Runnable processPOReadingTimerRunnable;
	/** The time to wait to process the po reading */
	private final int PO_READING_TIMER_TIMEOUT_MS = 5000;
	/** The valid length of the BLE data */
	private final int VALID_DATA_LENGTH = 10;
	/** The byte in the response to read status data */
	private final int READING_DATA_STATUS_OFFSET = 1;
	/** The mask to detect smart point monitoring */
	private final int SMART_POINT_MASK = (1 << 2);
	/** The mask to detect a correct check */
	private final int CORRECT_CHECK_MASK = (1 << 4);
	/** The valid pulse ox value */
	private final int VALID_READING_PULSE_OX_MEASUREMENT = 100;
	/** The not provided heart rate value */
	private final int INVALID_READING_HEART_RATE = 255;

    protected static final int DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS = 0;

	NoninReadingController()
    {
        super();
        // This overrides the inherited delay so service discovery is requested with no wait.
        delayBeforeCallingDiscoverSevicesInMs = DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS;
    }

	/* (non-Javadoc)
	 * 
	 * @see com.belnovel.mobile.ble.BluetoothReadingController#onServicesDiscovered(RxBleDevice, RxBleConnection, int) */
	@Override
    void onServicesDiscovered(RxBleDevice device, final RxBleConnection gatt, final int status)
    {
        // When the characteristic is not found, nothing is set up here and no error is raised.
        final BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, getBluetoothPeripheral().getReadingServiceUUID(), getBluetoothPeripheral().getCharacteristicUUID());

        if (characteristic != null)
        {
            // There is only one characteristic for which we need to turn on notification and then wait for data.
            setupNotification(bluetoothDevice, gatt, characteristic);
        }
    }


	/**
     * Received response that characteristic changed value
     * 
     * @param characteristic
     * The characteristic that changed
     */
	@Override
	protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    {
		// At least 10 bytes are needed, because the heart rate is read from byte 9.
		final int currentLength = characteristic.getValue().length;
		// Verify the length of the returned data is valid.
		if (currentLength >= VALID_DATA_LENGTH)
        {
            Biometrics thisReading = readingFromData(characteristic);

            if (thisReading != null)
            {
			    //Only use the last valid record seen.
				if (records.size() == 0)
				{
					// The state changes to READING only on the first valid reading. Later ones
					// just replace the stored record.
					setState(BluetoothController.ControllerState.READING);
				}
				// Clearing before the add means records never holds more than one entry.
				records.clear();
				records.add(thisReading);
				
				// The timer starts once, at the first valid reading, and is not reset by later
				// readings. Whatever record is stored at 5000 ms is the one reported.
				if(null == processPOReadingTimerRunnable)
				{
					processPOReadingTimerRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							handleSuccess();
						}
					};
					
					mHandler.postDelayed(processPOReadingTimerRunnable, PO_READING_TIMER_TIMEOUT_MS);
                }
            }
        }
    }

	/**
	 * Parse data into a record.
	 * 
	 * @param characteristic
	 * The characteristic with the data
	 * @return
	 * The parsed record or null if does not meet requirements to be valid
	 */
	private Biometrics readingFromData(final BluetoothGattCharacteristic characteristic)
	{
		final byte[] pulseOxData = characteristic.getValue();
		// SpO2 is an unsigned byte at index 7, and the heart rate is an unsigned byte at index 9.
		final BigDecimal spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 7);
		final BigDecimal restingHeartRate = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 9);
		Biometrics record = null;
        // Smart point must be on, samples must be ok, the measurement is in the valid range and the heart rate is valid.  Then knowing all is well save it off in case it's the last one seen.
		if(((pulseOxData[READING_DATA_STATUS_OFFSET] & SMART_POINT_MASK) == SMART_POINT_MASK)
		        && ((pulseOxData[READING_DATA_STATUS_OFFSET] & CORRECT_CHECK_MASK) == CORRECT_CHECK_MASK)
		        && (spo2.intValue() <= VALID_READING_PULSE_OX_MEASUREMENT)
		        && (restingHeartRate.intValue() != INVALID_READING_HEART_RATE))
        {
            record = new Biometrics(bluetoothPeripheral);
			record.setSpo2(spo2);
			record.setRestingHeartrate(restingHeartRate);
			
		}
		// Returns null when any check fails, which leaves the previously stored record in place.
		return record;
	}
}
