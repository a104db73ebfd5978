package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.text.format.DateUtils;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

/**
 * Treats a successful descriptor write as a finished pairing, since no reading is taken during
 * pairing.
 */
class RocheAccuChekScanningController extends BluetoothScanningController
{
	/* (non-Javadoc)
	 * 
	 * @see com.belnovel.mobile.ble.BluetoothScanningController#pairingRequestHandler(android.content.Intent) */
	@Override
	void pairingRequestHandler(final Intent intent)
	{
		// This override only logs the pairing request and takes no action on it.
		Log.d("PairReceiver, ACTION_PAIRING_REQUEST: no action taken");
	}


    /* (non-Javadoc)
	 * 
	 * @see com.belnovel.mobile.ble.BluetoothScanningController#onDescriptorWrite(RxBleDevice, RxBleConnection, android.bluetooth.BluetoothGattDescriptor, int) */
    @Override
    void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, final BluetoothGattDescriptor descriptor, final int status)
    {
        // The base handling runs first, whatever the status.
        super.onDescriptorWrite(device, gatt, descriptor, status);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            // Success is reported 5 * 1000 = 5000 ms after the write succeeds.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // There is nothing else we need to do here.  The descriptor was set previously and a reading does not occur.
                    handleSuccess();
                }
            }, 5 * DateUtils.SECOND_IN_MILLIS);
        }
        else
        {
            // Any status other than GATT_SUCCESS is reported as a pairing failure.
            handleError(BluetoothPeripheralController.BluetoothError.PairingFailure);
        }
	}


    /* (non-Javadoc)
	 * 
	 * @see com.belnovel.mobile.ble.BluetoothScanningController#onServicesDiscovered(RxBleDevice, RxBleConnection, int) */
    @Override
    protected void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, final int status)
    {
        // Looks up the broadcasting service UUID, while the reading controllers use the reading
        // service UUID.
        final BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, getBluetoothPeripheral().getBroadcastingServiceUUID(), getBluetoothPeripheral().getCharacteristicUUID());

        if (characteristic != null)
        {
            setupNotification(device, gatt, characteristic);
        }
        else
        {
            handleError(BluetoothPeripheralController.BluetoothError.PairingFailure); // Pairing will fail in this control if we can't set this up.
        }
    }
}
