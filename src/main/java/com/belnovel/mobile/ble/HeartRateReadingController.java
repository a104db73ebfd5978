package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects heart rate notifications for a fixed window, then reports the minimum, maximum and
 * median of the nonzero values seen as one Biometrics record.
 */
class HeartRateReadingController extends BluetoothReadingController
{
    /** Invalid Data Length */
	private static final int INVALID_DATA_LENGTH = 0;
	/** Time to observe before calculation */
	private static final int TIME_TO_OBSERVE_SECONDS = 60;
	/** Listener for a heart rate reading timeout */
	private Runnable heartrateReadingTimeout = null;
	/** List of readings observed */
	private ArrayList<Integer> readings = new ArrayList<Integer>();


    /* (non-Javadoc)
     * 
     * @see com.belnovel.mobile.ble.BluetoothReadingController#onCharacteristicChanged(RxBleDevice, RxBleConnection, android.bluetooth.BluetoothGattCharacteristic) */
    @Override
    protected void onCharacteristicChanged(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    {
        // Empty notifications are ignored entirely: they neither change state nor start the
        // observation timer.
        if (characteristic.getValue().length > INVALID_DATA_LENGTH)
        {
            setState(BluetoothController.ControllerState.READING);
            heartRateReadingFromData(characteristic);

            // The timer is posted only once, on the first non-empty notification. Later
            // notifications only add readings and never extend the window.
            if (heartrateReadingTimeout == null)
            {
                heartrateReadingTimeout = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The list is copied here. The sort below then orders the copy and leaves
                        // the field list in arrival order.
                        processHeartrateReadingTimeout(new ArrayList<>(readings));
                    }
                };

                // 60 * 1000 = 60000 ms after the first notification.
                mHandler.postDelayed(heartrateReadingTimeout, TIME_TO_OBSERVE_SECONDS * 1000);
            }
        }
    }


	/**
     * Store a heart reading from the characteristic
     * 
     * @param characteristic
     */
    private void heartRateReadingFromData(BluetoothGattCharacteristic characteristic)
    {
        final byte[] bytes = characteristic.getValue();
        // At least a flags byte and one value byte are required. Shorter data is dropped silently.
        if (bytes.length < 2)
            return;

        int bpm = bytes[1] & 0xff;

        // Bit 0 of the flags byte selects a 16-bit little-endian value in place of the single byte
        // read above, and that path needs at least 3 bytes.
        if ((bytes[0] & 0x01) == 1)
        {
            if (bytes.length < 3)
                return;

            bpm = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 1).intValue();
        }

        // A value of zero is never stored, so an all-zero window ends in NoReading.
        if (bpm > 0)
            readings.add(bpm);
    }

    /**
     * Receive the data was done observing
     * 
     * @param readings
     */
    private void processHeartrateReadingTimeout(final ArrayList<Integer> readings)
    {
        if (readings.isEmpty())
        {
            handleError(BluetoothPeripheralController.BluetoothError.NoReading);
        }
        else
        {
            /* Generate biometrics record */
            Biometrics biometrics = new Biometrics(bluetoothPeripheral);
            // Sorting ascending makes index 0 the minimum and the last index the maximum.
            Collections.sort(readings);
            // For an even count this takes the upper of the two middle values. With 4 sorted
            // readings [60, 62, 70, 75], index 2 gives 70.
            int medianHeartRate = readings.get(readings.size() / 2);
            int maxHeartRate = readings.get(readings.size() - 1);
            int minHeartRate = readings.get(0);
            // The resting heart rate is reported as the lowest value seen in the window.
            biometrics.setRestingHeartrate(new BigDecimal(minHeartRate));
            biometrics.setMaxHeartRate(new BigDecimal(maxHeartRate));
            biometrics.setMinHeartRate(new BigDecimal(minHeartRate));
            biometrics.setMedianHeartRate(new BigDecimal(medianHeartRate));
            records.add(biometrics);

            handleSuccess();
        }
    }

}
