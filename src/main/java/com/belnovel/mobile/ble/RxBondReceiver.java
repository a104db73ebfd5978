/*
 * Handles bonding for a BLE device in two ways. An instance forwards each broadcast it receives to
 * the controller together with the device and connection given at construction. The static
 * asObservable emits the device once it is bonded. If the device is not bonded, a subscription
 * listens for bond-state changes and link drops of that device, calls createBond, and fails with a
 * pairing error if the link drops first.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.BelnovelMobile;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Every broadcast goes to controller.handlePairReceiver with the stored device and connection;
 * which actions arrive depends on the filter it is registered with.
 */
class RxBondReceiver extends BroadcastReceiver{
	private BluetoothController controller;
	private RxBleDevice device;
	private RxBleConnection gatt;

	public RxBondReceiver(BluetoothController controller, RxBleDevice device, RxBleConnection gatt) {
		super();
		this.controller = controller;
		this.device = device;
		this.gatt = gatt;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		controller.handlePairReceiver(device, gatt, intent.getAction(), intent);
	}

	static Observable<RxBleDevice> asObservable(final RxBleDevice device){
		// The bond state is checked once, when asObservable is called. An already bonded device is
		// emitted at once and the stream completes without creating a bond.
		if (BluetoothDevice.BOND_BONDED == device.getBluetoothDevice().getBondState()){
			return Observable.just(device);
		} else {
			// For an unbonded device, each subscription registers its own receiver and makes its
			// own createBond call.
			return Observable.create(new Observable.OnSubscribe<RxBleDevice>() {
				@Override
				public void call(final Subscriber<? super RxBleDevice> subscriber) {
					if (!subscriber.isUnsubscribed()){
						final BroadcastReceiver receiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								BluetoothDevice bleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								// Broadcasts with no device or another address are ignored, since
								// the filter covers all devices.
								if (bleDevice == null || !bleDevice.getAddress().equals(device.getMacAddress())) {
									return;
								}

								switch (intent.getAction()) {
									case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
										int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

										switch (bondstate) {
											case BluetoothDevice.BOND_BONDED:
												// Exactly one device is emitted, then the stream
												// completes.
												subscriber.onNext(device);
												subscriber.onCompleted();
												break;

											case BluetoothDevice.BOND_NONE:
											case BluetoothDevice.BOND_BONDING:
											default:
												// Not bonded yet: keep waiting for further state changes.
												break;
										}

										break;

									// Only a link drop of this device ends the wait with an error;
									// a return to BOND_NONE alone does not.
									case BluetoothDevice.ACTION_ACL_DISCONNECTED:
										subscriber.onError(new RxBleException(BluetoothPeripheralController.BluetoothError.PairingFailure));
										break;
								}
							}
						};

						// Unregistering is tied to the subscription, so the receiver is removed
						// when the subscription ends.
						Subscription s = Subscriptions.create(new Action0() {
							@Override
							public void call() {
								BelnovelMobile.getApplicationContext().unregisterReceiver(receiver);
							}
						});

						subscriber.add(s);

						IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
						filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
						// Registering before createBond ensures the first bond-state broadcast
						// cannot be missed; the application context is used for both register and
						// unregister.
						BelnovelMobile.getApplicationContext().registerReceiver(receiver, filter);
						device.getBluetoothDevice().createBond();
					}
				}
			});
		}
	}
}
