/*
 * Reads blood-pressure measurements from a standard characteristic. After connecting, it discovers
 * services, looks up the characteristic named by the peripheral's 16-bit code and runs the
 * inherited characteristic action on it. Packets of at least five bytes are parsed into a
 * Measurement, invalid measurements are dropped, and valid ones become Records for the peripheral.
 * The stream ends when disconnectSubject emits and fails if no record passes the filters within
 * the peripheral's reading timeout.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

class RxBloodPressureReadingController extends RxBleReadingController {

	@Override
	Observable<Record> prepareRxConnection(final RxBleDevice device){

		return connectRxGatt(device, false)
				//Discover the services
				.flatMap(new Func1<RxBleConnection, Observable<Record>>() {
					@Override
					public Observable<Record> call(final RxBleConnection connection) {

						// The timeout sits after the filters, so it measures gaps between accepted
						// records; a device that keeps sending short or invalid packets still
						// times out.
						return discoverRxServices(device, connection)
								.flatMap(new Func1<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
									@Override
									public Observable<BluetoothGattCharacteristic> call(RxBleDeviceServices rxBleDeviceServices) {
										// The discovered services value is not used, since
										// discovery only has to finish first; the 16-bit code is
										// widened to a full UUID for the lookup.
										return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid());
									}
								})
								.flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
									// This handler covers only the characteristic action, so an
									// error from the later timeout reaches the subscriber.
									@Override
									public Observable<byte[]> call(final BluetoothGattCharacteristic characteristic) {
										// The monitor disconnects once it has sent its measurements.
										return doRxCharacteristicAction(device, connection, characteristic)
												.onErrorResumeNext(RxBleController.<byte[]>endOnDisconnect());
									}
								})
								.filter(new Func1<byte[], Boolean>() {
									@Override
									public Boolean call(byte[] bytes) {
										return isValidBytes(bytes);
									}
								})
								.map(new Func1<byte[], BLEStandard.BloodPressureService.Measurement>() {
									@Override
									public BLEStandard.BloodPressureService.Measurement call(byte[] bytes) {
										return parseMeasurement(bytes);
									}
								})
								.filter(new Func1<BLEStandard.BloodPressureService.Measurement, Boolean>() {
									@Override
									public Boolean call(BLEStandard.BloodPressureService.Measurement measurement) {
										return measurement.isValid();
									}
								})
								.map(new Func1<BLEStandard.BloodPressureService.Measurement, Record>() {
									@Override
									public Record call(BLEStandard.BloodPressureService.Measurement measurement) {
										return measurement.toRecord(bluetoothPeripheral);
									}
								})
								.timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS)
								.takeUntil(disconnectSubject);
					}
				});

	}

	/**
	 * The static parse fills the Measurement passed to it, which is then returned.
	 */
	BLEStandard.BloodPressureService.Measurement parseMeasurement(byte[] bytes){
		BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
		BLEStandard.BloodPressureService.Measurement.parse(bytes, measurement);
		return measurement;
	}

	@Override
	Record parseRecord(byte[] bytes){
		return null;
	}

	@Override
	protected Boolean isValidBytes(byte[] dataBytes){
		// Rejects null and any packet shorter than five bytes, e.g. a 4-byte packet is dropped
		// before parsing.
		return (dataBytes != null) && (dataBytes.length >= 5);
	}
}
