package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

/**
 * Parses a blood pressure packet of at least 5 bytes. A heart rate is added only when at least 9
 * bytes are present.
 */
class PyleRxBPReadingController extends RxBleReadingController
{
	/** The minimum length of the data for this controller to work */
	private final int VALID_DATA_LENGTH = 5;
	/** The minimum length of the data to contain the heart rate */
	private final int HEART_RATE_DATA_LENGTH = 9;

	/* (non-Javadoc)
	 * 
	 * @see com.belnovel.mobile.ble.RxBleReadingController#isValidBytes(byte[]) */
	@Override
	protected Boolean isValidBytes(byte[] vals)
	{
		// Five bytes cover the systolic value at index 1 and the diastolic value at index 3, each
		// 16 bits wide.
		return vals != null && vals.length >= VALID_DATA_LENGTH;
	}


	/* (non-Javadoc)
	 * 
	 * @see com.belnovel.mobile.ble.RxBleReadingController#parseRecord(byte[]) */
	@Override
	Record parseRecord(byte[] vals)
	{
		final Biometrics record = new Biometrics(bluetoothPeripheral);
		record.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(vals, BluetoothGattCharacteristic.FORMAT_UINT16, 1, true));
		record.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(vals, BluetoothGattCharacteristic.FORMAT_UINT16, 3, true));

		// The heart rate occupies indexes 7 and 8. Shorter packets produce a record without it.
		if (vals.length >= HEART_RATE_DATA_LENGTH)
		{
			record.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(vals, BluetoothGattCharacteristic.FORMAT_UINT16, 7, true));
		}

		return record;
	}
}
