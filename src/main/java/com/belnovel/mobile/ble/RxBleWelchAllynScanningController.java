/*
 * Runs the pairing handshake with a peripheral whose name starts with "1" and then tells it to
 * disconnect, yielding no records. After connecting, it sets up indications on the pairing read
 * characteristic and the measurement characteristic, then waits for a password indication. It
 * stores that password as session data under the device's MAC address and writes a fixed account
 * request. It then answers the random-number indication with an XOR verification code, writes the
 * time offset and finally writes a disconnect command. Each write starts only after the one before
 * it emits, and the whole chain is bounded by disconnectSubject and the peripheral's reading
 * timeout.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

class RxBleWelchAllynScanningController extends RxBleScanningController {

	@Override
	protected boolean isCorrectName(String deviceName){
		// Narrows the inherited check to names starting with "1", where the reading controller
		// accepts "0" instead.
		return super.isCorrectName(deviceName) && deviceName.startsWith("1");
	}

	@Override
	Observable<Record> prepareRxConnection(final RxBleDevice device) {
		// Order: pairing, then time write, then a single-byte disconnect command. Each step starts only
		// after the previous write has emitted.
		return connectRxGatt(device, false)
				.flatMap(new Func1<RxBleConnection, Observable<Record>>() {
					@Override
					public Observable<Record> call(final RxBleConnection connection) {
						return doPairing(device, connection)
								.flatMap(new Func1<byte[], Observable<byte[]>>() {
									@Override
									public Observable<byte[]> call(byte[] bytes) {
										return writeTime(device, connection);
									}
								})
								.flatMap(new Func1<byte[], Observable<byte[]>>() {
									@Override
									public Observable<byte[]> call(byte[] bytes) {
										return writeDisconnect(device, connection);
									}
								})
								.flatMap(new Func1<byte[], Observable<Record>>() {
									@Override
									public Observable<Record> call(byte[] bytes) {
										// All step results are dropped and nothing is emitted, so
										// this controller yields no Record; its work is the writes
										// and the stored session data.
										return Observable.empty();
									}
								})
								.takeUntil(disconnectSubject)
								.timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
					}
				})
				// The device drops the link when it is done.
				.onErrorResumeNext(RxBleController.<Record>endOnDisconnect());
	}

	private Observable<byte[]> doPairing(final RxBleDevice device, final RxBleConnection connection) {
		// Each code produced by getVerificationCode is written to the pairing write
		// characteristic.
		return setupIndications(device, connection)
				.flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
					@Override
					public Observable<byte[]> call(Observable<byte[]> indications) {
						return getVerificationCode(device, connection, indications)
								.flatMap(new Func1<byte[], Observable<byte[]>>() {
									@Override
									public Observable<byte[]> call(byte[] bytes) {
										return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, bytes);
									}
								});
					}
				});
	}

	Observable<Observable<byte[]>> setupIndications(RxBleDevice device, RxBleConnection connection) {
		// zip waits for both indication setups to emit once, then passes on only the pairing
		// stream. The measurement stream's inner observable is dropped without being subscribed.
		return Observable.zip(setupPairIndication(device, connection), setupRxIndication(device, connection, bluetoothPeripheral.getCharacteristic().toString()), new Func2<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
			@Override
			public Observable<byte[]> call(Observable<byte[]> pairingIndication, Observable<byte[]> measurementIndication) {
				return pairingIndication;
			}
		});
	}

	Observable<Observable<byte[]>> setupPairIndication(final RxBleDevice device, final RxBleConnection connection) {
		// Same steps as the reading controller's setupRxIndication, fixed to the pairing read
		// characteristic: COMPAT setup, an explicit indication write to the configuration
		// descriptor, and notification bytes released only after that write emits.
		return findRxCharacteristic(connection, UUID.fromString(BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ))
				.flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
					@Override
					public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
						return connection.setupIndication(characteristic, NotificationSetupMode.COMPAT).map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
							@Override
							public Observable<byte[]> call(final Observable<byte[]> observable) {
								final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid()); //Client Characteristic Configuration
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

	private Observable<byte[]> getVerificationCode(final RxBleDevice device, final RxBleConnection connection, final Observable<byte[]> pairing) {
		// The password must arrive first, and only then are the random-number filter subscribed
		// and the account request written, so the request goes out once per password.
		// combineLatest then builds a code from each new random number or write response, always
		// with the password captured here.
		return getPassword(pairing)
				.flatMap(new Func1<byte[], Observable<byte[]>>() {
					@Override
					public Observable<byte[]> call(final byte[] password) {
						return Observable.combineLatest(getRandomNumber(pairing), writeAccountID(device, connection), new Func2<byte[], byte[], byte[]>() {
							@Override
							public byte[] call(byte[] random, byte[] response) {
								return createVerificationCode(password, random);
							}
						});
					}
				});
	}

	@Override
	Record parseRecord(byte[] bytes) {
		return null;
	}

	private Observable<byte[]> getPassword(Observable<byte[]> observable) {
		return observable
				.filter(new Func1<byte[], Boolean>() {
					// Reads bytes[0], so an empty indication throws and fails the stream. The cast
					// narrows the constant to a signed byte, so 160 becomes -96, the value that
					// opcode byte holds in Java.
					@Override
					public Boolean call(byte[] bytes) {
						// Opcode of 160 indicates a password
						return (byte) BaseWelchAllynController.WELCH_ALLYN_COMMAND_PASSWORD == bytes[0];
					}
				})
				.map(new Func1<byte[], byte[]>() {
					@Override
					public byte[] call(byte[] bytes) {
						// Drops the opcode, so [op,p0,p1,p2,p3] gives the password [p0,p1,p2,p3].
						return Arrays.copyOfRange(bytes, 1, bytes.length);
					}
				})
				.doOnNext(new Action1<byte[]>() {
					@Override
					public void call(byte[] bytes) {
						// The map handed to setSessionData holds only the password, keyed under
						// the device's MAC address. The reading controller obtains its password
						// through getPasswordFromSessionData.
						ConcurrentHashMap<String, Object> overwriteAllSessionData = new ConcurrentHashMap<>();
						overwriteAllSessionData.put("password", bytes);
						getBluetoothPeripheral().setSessionData(bluetoothDevice.getMacAddress(), overwriteAllSessionData);
					}
				});
	}

	private Observable<byte[]> getRandomNumber(Observable<byte[]> observable){
		return observable
				.filter(new Func1<byte[], Boolean>() {
					// Same signed-byte comparison as the password filter; here the cast turns 161
					// into -95.
					@Override
					public Boolean call(byte[] bytes) {
						// Opcode of 161 indicates a random number
						return (byte) BaseWelchAllynController.WELCH_ALLYN_COMMAND_RANDOM_NUMBER == bytes[0];
					}
				})
				.map(new Func1<byte[], byte[]>() {
					@Override
					public byte[] call(byte[] bytes) {
						return Arrays.copyOfRange(bytes, 1, bytes.length);
					}
				});
	}

	private Observable<byte[]> writeAccountID(final RxBleDevice device, final RxBleConnection connection){
		// The five request bytes are written as they stand, and the response serves only as a
		// signal in getVerificationCode.
		byte[] request = new byte[]{33,-70,67,(byte)220,101};
		return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, request);
	}

	private byte[] createVerificationCode(byte[] password, byte[] randomNumber){
		// Same layout as the reading controller's verification data: the command byte plus the XOR
		// of the first four bytes of each array, both of which must hold at least four bytes.
		return new byte[]{BaseWelchAllynController.WELCH_ALLYN_COMMAND_VERIFY,
				(byte)(password[0] ^ randomNumber[0]),
				(byte)(password[1] ^ randomNumber[1]),
				(byte)(password[2] ^ randomNumber[2]),
				(byte)(password[3] ^ randomNumber[3])
		};
	}

	private Observable<byte[]> writeTime(RxBleDevice device, RxBleConnection connection){
		// Runs only after the verification write has emitted, following the chain in
		// prepareRxConnection.
		return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, BaseWelchAllynController.getTimeOffset());
	}

	private Observable<byte[]> writeDisconnect(RxBleDevice device, RxBleConnection connection){
		// takeUntil ends this one-byte write's stream as soon as disconnectSubject emits.
		byte[] request = new byte[]{BaseWelchAllynController.WELCH_ALLYN_COMMAND_DISCONNECT};
		return writeRxCharacteristic(device, connection, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, request)
				.takeUntil(disconnectSubject);
	}
}
