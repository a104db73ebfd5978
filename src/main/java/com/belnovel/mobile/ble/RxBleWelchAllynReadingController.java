/*
 * Reads records from a peripheral that must pass a pairing handshake before it sends data. After
 * connecting, it sets up indications on the measurement characteristic and on the pairing read
 * characteristic. It answers each random number that arrives on the pairing channel with a
 * verification code built from a password held in session data. It then writes a time offset and
 * passes the measurement indications through isValidBytes, parseRecord and isValidRecord. The
 * record stream ends when disconnectSubject emits, and errors are handed to endOnDisconnect.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Both pairing characteristics are fixed 128-bit UUID strings, while the measurement
 * characteristic comes from bluetoothPeripheral.
 */
abstract class RxBleWelchAllynReadingController extends RxBleController {
	static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ = "00008A82-0000-1000-8000-00805F9B34FB";
	static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE = "00008A81-0000-1000-8000-00805F9B34FB";

	@Override
	Observable<Record> prepareRxConnection(final RxBleDevice device) {
		return connectRxGatt(device, false)
				.flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
					@Override
					public Observable<byte[]> call(final RxBleConnection connection) {
						// combineLatest waits until the measurement indication is set up and the
						// verification write has emitted, then yields the measurement stream, so
						// no record is read before pairing. A later emission from either source
						// repeats the time write and subscribes the measurement stream again.
						return Observable.combineLatest(registerForMeasurement(device, connection), doPairing(device, connection), new Func2<Observable<byte[]>, byte[], Observable<byte[]>>() {
							@Override
							public Observable<byte[]> call(Observable<byte[]> observable, byte[] bytes) {
								return observable;
							}
						}).flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
							@Override
							public Observable<byte[]> call(final Observable<byte[]> observable) {
								// The time write's response bytes are discarded; its emission only
								// releases the measurement stream.
								return writeTime(device, connection).flatMap(new Func1<byte[], Observable<byte[]>>() {
									@Override
									public Observable<byte[]> call(byte[] bytes) {
										return observable;
									}
								});
							}
						});
					}

				})
				.filter(new Func1<byte[], Boolean>() {
					@Override
					public Boolean call(byte[] bytes) {
						return isValidBytes(bytes);
					}
				})
				.map(new Func1<byte[], Record>() {
					@Override
					public Record call(byte[] bytes) {
						return parseRecord(bytes);
					}
				})
				.filter(new Func1<Record, Boolean>() {
					@Override
					public Boolean call(Record record) {
						return isValidRecord(record);
					}
				})
				.takeUntil(disconnectSubject)
				// The device drops the link when it is done.
				.onErrorResumeNext(RxBleController.<Record>endOnDisconnect())
				;
	}

	@Override
	protected boolean isCorrectPeripheral(@NonNull RxBleDevice device, @NonNull byte[] scanRecord) {
		// On top of the inherited checks, only names starting with "0" are accepted; the && skips
		// the name check when the inherited check already fails.
		return super.isCorrectPeripheral(device, scanRecord)
				&& device.getName().startsWith("0");
	}

	private Observable<byte[]> doPairing(final RxBleDevice device, final RxBleConnection connection) {
		// Each indication on the pairing read channel is answered through sendVerification; the
		// bytes returned are what the verification write emits.
		return setupRxIndication(device, connection, WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ)
				.flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
					@Override
					public Observable<byte[]> call(final Observable<byte[]> observable) {
						return sendVerification(device, connection, observable);
					}
				});
	}

	private Observable<byte[]> writeTime(RxBleDevice device, RxBleConnection connection) {
		// The time offset goes to the same pairing write characteristic as the verification code.
		return writeRxCharacteristic(device, connection, WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, BaseWelchAllynController.getTimeOffset());
	}

	private Observable<byte[]> sendVerification(final RxBleDevice device, final RxBleConnection connection, Observable<byte[]> pairingObservable) {
		// getPasswordFromSession is called here, once per pairing stream, while every new random
		// number produces another verification write with that same password.
		return Observable.combineLatest(getRandomNumber(pairingObservable), getPasswordFromSession(device), new Func2<byte[], byte[], WelchAllynVerification>() {
			@Override
			public WelchAllynVerification call(byte[] randomNumber, byte[] password) {
				return new WelchAllynVerification(password, randomNumber);
			}
		}).flatMap(new Func1<WelchAllynVerification, Observable<byte[]>>() {
			@Override
			public Observable<byte[]> call(WelchAllynVerification welchAllynVerification) {
				return writeRxCharacteristic(device, connection, WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, welchAllynVerification.getVerificationData());
			}
		});
	}

	private Observable<byte[]> getRandomNumber(Observable<byte[]> pairingObservable) {
		return pairingObservable
				.flatMap(new Func1<byte[], Observable<byte[]>>() {
					@Override
					public Observable<byte[]> call(byte[] bytes) {
						// Drops the first byte and keeps the rest, so a 5-byte indication
						// [x,a,b,c,d] yields [a,b,c,d]. This applies to every indication on this
						// channel, whatever its first byte, and an empty array makes copyOfRange
						// throw, ending the stream with an error.
						return Observable.just(Arrays.copyOfRange(bytes, 1, bytes.length));
					}
				})
				.doOnNext(new Action1<byte[]>() {
					@Override
					public void call(byte[] bytes) {
						Log.i("Got random number");
						Log.d(bytes);
					}
				});
	}

	/**
	 * Holds references to the arrays it is given, not copies, for one verification.
	 */
	private class WelchAllynVerification {
		private byte[] password;
		private byte[] randomNumber;

		WelchAllynVerification(byte[] password, byte[] randomNumber){
			this.password = password;
			this.randomNumber = randomNumber;
		}

		byte[] getVerificationData() {
			// Builds the five-byte verify command: the command byte, then the XOR of the first
			// four password and random-number bytes, e.g. 0x12 ^ 0x34 = 0x26. Both arrays need at
			// least four bytes or indexing throws, and any extra bytes are ignored.
			return new byte[]{BaseWelchAllynController.WELCH_ALLYN_COMMAND_VERIFY,
					(byte)(password[0] ^ randomNumber[0]),
					(byte)(password[1] ^ randomNumber[1]),
					(byte)(password[2] ^ randomNumber[2]),
					(byte)(password[3] ^ randomNumber[3])
			};
		}
	}

	@Override
	Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice device, final RxBleConnection connection, String uuid) {
		return findRxCharacteristic(connection, UUID.fromString(uuid))
				.flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
					@Override
					public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
						// COMPAT mode leaves the configuration descriptor write to the caller,
						// which is why the descriptor is written by hand below.
						return connection.setupIndication(characteristic, NotificationSetupMode.COMPAT).map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
							@Override
							public Observable<byte[]> call(final Observable<byte[]> observable) {
								final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid()); //Client Characteristic Configuration
								// Notification bytes are released only once the indication value
								// has been written to the descriptor, and the descriptor write's
								// own bytes are dropped.
								return Observable.combineLatest(
										getNotificationFromObservable(device, connection, characteristic, observable),
										writeRxDescriptor(device, connection, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE), new Func2<byte[], byte[], byte[]>() {
											@Override
											public byte[] call(byte[] notificationBytes, byte[] descriptorBytes) {
												return notificationBytes;
											}
										});
							}
						});
					}
				});
	}

	private Observable<Observable<byte[]>> registerForMeasurement(final RxBleDevice device, final RxBleConnection connection) {
		// The measurement channel comes from the peripheral's configured characteristic, so it
		// differs per peripheral while the pairing channels stay fixed.
		return setupRxIndication(device, connection, bluetoothPeripheral.getCharacteristic().toString());
	}

	private Observable<byte[]> getPasswordFromSession(RxBleDevice device) {
		// Observable.just evaluates getPasswordFromSessionData at call time, not on subscription.
		return Observable.just(BaseWelchAllynController.getPasswordFromSessionData(bluetoothPeripheral, device))
				.doOnNext(new Action1<byte[]>() {
					@Override
					public void call(byte[] bytes) {
						Log.i("Password from session");
						Log.d(bytes);
					}
				});
	}

	@Override
	protected ControllerMode operation() {
		return ControllerMode.READ;
	}
}
