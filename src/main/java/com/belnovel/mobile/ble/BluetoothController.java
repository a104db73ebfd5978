/*
 * Runs one Bluetooth LE operation against a chosen peripheral as a small state machine built on
 * RxAndroidBle and RxJava 1. The normal path is performOperationForPeripheral, then
 * validateBluetoothState, beginScan and startScan, then onPeripheralFound,
 * connectToBluetoothPeripheral and belnovelConnectGatt, and finally the onGattConnected hook.
 * Bonding is followed through an RxBondReceiver that calls back into handlePairReceiver. Rx
 * wrappers for service discovery, reads, writes, notifications and indications pass their results
 * to overridable on* hooks. Every subscription goes into clientSubscriptions. handleSuccess and
 * handleError both end in haltOperation, whose cleanup resets the shared state so the controller
 * can be reused.
 */
package com.belnovel.mobile.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;
import com.belnovel.common.Log;
import com.belnovel.mobile.PackageAccess;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError;
import com.belnovel.mobile.record.Record;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Abstract base for scan-only and read operations. Subclasses supply operation() and override the
 * empty on* hooks to drive GATT work after a connection. The state field is read and written only
 * through the synchronized getState and setState.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)

abstract class BluetoothController {

    /**
     * One static logger shared by every controller instance and subclass.
     */
    protected static final Log Log = new Log(true);

    /**
     * GATT status values compared against BleGattException.getStatus() in handleThrowable.
     */
    static final int NOTIFICATION_TIMEOUT_ERROR = 8;
    static final int NOTIFICATION_DISCONNECT_ERROR = 19;

    /**
     * Passed to retry() in discoverRxServices. A value of 2 allows two resubscriptions after an
     * error, so services are requested at most three times.
     */
    protected final int DISCOVERED_SERVICES_READING_RETRIES_ALLOWED = 2;


    /**
     * Receives onPeripheralFound, onSuccess and onFail. cleanup sets it to null, so a callback
     * arriving after a halt reaches no listener.
     */
    protected BluetoothControllerListener bluetoothControllerListener;
    /**
     * Readings gathered during an operation. handleSuccess passes the listener a copy because
     * haltOperation clears this list right afterwards.
     */
    protected final List<Record> records = new ArrayList<>();
    /**
     * Set by performOperationForPeripheral before anything else runs. The scan filter, timeouts
     * and PIN all read it.
     */
    protected BluetoothPeripheral bluetoothPeripheral;

    /**
     * The matched device, set once per scan in onPeripheralFound and passed to the first
     * RxBondReceiver.
     */
    RxBleDevice bluetoothDevice;

    /**
     * Bound to the main looper, so the delayed scan start and the operation timeout run on the
     * main thread.
     */
    protected android.os.Handler mHandler = null;
    /**
     * The pending timeout posted by belnovelConnectGatt. removeOperationTimeout drops it from the
     * handler and nulls it.
     */
    protected Runnable operationTimeout = null;

    /**
     * Milliseconds by which connectRxGatt delays the connection emission. The delay sits before
     * the timeout operator, so it counts inside the connect window.
     */
    protected int delayBeforeCallingConnectGatt = 100;
    /**
     * Passed to retry() in connectRxGatt. A value of 1 means at most two connection attempts
     * before an error is reported.
     */
    protected int numberOfGattConnectRetriesAllowed = 1;
    /**
     * Milliseconds by which discoverRxServices delays the discovered services.
     */
    protected int delayBeforeCallingDiscoverSevicesInMs = 0;

    /**
     * Created lazily in registerCommonFilters and replaced in registerBondReceiver. cleanup
     * unregisters it.
     */
    private RxBondReceiver belnovelPairReceiver;

    /**
     * Makes sure only the first matching scan result starts a connection. startScan and cleanup
     * both reset it to false.
     */
    boolean peripheralFound = false;

    protected BluetoothLeScannerCompat leScanner;
    protected RxBleClient client;

    /**
     * Fails through PackageAccess when the BLE feature is not granted, and stores the client
     * before any scan can run. The handler is created last, on the main looper.
     */
    protected BluetoothController(RxBleClient client)  {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        this.client = client;
        this.leScanner = BluetoothLeScannerCompat.getScanner();

        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Looks up the RxBleDevice that the client keeps for the given device's MAC address.
     */
    protected RxBleDevice getRxDevice(BluetoothDevice device) {
        return client.getBleDevice(device.getAddress());
    }

    /**
     * Uses the client held by the BluetoothManager for the application context.
     */
    protected BluetoothController() {
        this(BluetoothManager.getInstance(BelnovelMobile.getApplicationContext()).getClient());
    }

    /**
     * Starts as INACTIVE and returns to INACTIVE in haltOperation. cancelOperation does nothing
     * while the state is INACTIVE.
     */
    private ControllerState state = ControllerState.INACTIVE;

    /**
     * Steps of an operation. The code here sets WAITING, SCANNING, CONNECTING_BONDED,
     * DISCOVERING_SERVICES, LISTENING and INACTIVE, and reacts to CONNECTING when the ACL link
     * drops.
     */
    enum ControllerState {INACTIVE, WAITING, SCANNING, CONNECTING, CONNECTING_BONDED, DISCOVERING_SERVICES,
        DISCOVERING_CHARACTERISTICS, LISTENING, READING, RETRYING}

    /**
     * In READ mode, handleSuccess treats an empty records list as a NoReading failure. In SCAN
     * mode, success is reported even with no records.
     */
    enum ControllerMode {SCAN, READ}


    /**
     * Tells handleSuccess whether records are required.
     */
    protected abstract ControllerMode operation();

    private List<ScanFilter> scanFilters;

    /**
     * Override this method if there are extra checks that the scan record must pass
     */

    protected boolean isCorrectPeripheral(@NonNull RxBleDevice device, @NonNull byte[] scanRecordBytes) {
        // A record that cannot be parsed fails at once. Otherwise the name must match, taken from
        // the record or else from the device. For example, a matching name with an advertised UUID
        // list of [A, B] passes only if the peripheral's broadcasting service is A or B, while a
        // matching name with no UUID list passes on the name alone.
        CompatScanRecord scanRecord = CompatScanRecord.parseFromBytes(scanRecordBytes);
        if(scanRecord != null && ((scanRecord.getDeviceName() != null && isCorrectName(scanRecord.getDeviceName())) || isCorrectName(device.getName()))) {
            // if scan record has service UUIDs, evaluate them:
            if(scanRecord.getServiceUuids() != null && !scanRecord.getServiceUuids().isEmpty()) {
                Log.d("Name matches!");
                // ParcelUuid equality compares the wrapped UUIDs, so contains works on the
                // advertised list.
                if(scanRecord.getServiceUuids().contains(new ParcelUuid(bluetoothPeripheral.getBroadcastingService()))) {
                    return true;
                }
                else
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A null name never matches. Any other name is checked against the peripheral's regex.
     */
    protected boolean isCorrectName(String name) {
        if(name != null && getBluetoothPeripheral().matchesRegexPattern(name)) {
            return true;
        }
        return false;
    }

    void setBluetoothControllerListener(BluetoothControllerListener listener) {
        this.bluetoothControllerListener = listener;
    }

    /**
     * Synchronized because scan, Rx and broadcast callbacks all read or change the state.
     */
    synchronized ControllerState getState() { return state; }
    synchronized void setState(ControllerState s) {state = s; }


    /**
     * Empty hook that cleanup calls. Subclasses can override it to cancel their own pending steps.
     */
    void removePendingStateMachineStep() { }

    protected String getBroadcastingServiceUUID() {
        return getBluetoothPeripheral().getBroadcastingServiceUUID();
    }

    /**
     * The peripheral must be stored first, since scanning and error handling read it. Without a
     * session user, or with an empty user ID, the operation fails with NoUser, which also halts it
     * and returns it to INACTIVE.
     */
    protected void performOperationForPeripheral(BluetoothPeripheral peripheral) {
        bluetoothPeripheral = peripheral;
        setState(ControllerState.WAITING);
        User user = Session.getInstance().getUser();
        if(user != null && !user.getBelnovelUserID().isEmpty()) {
            validateBluetoothState();
        } else {
            handleError(BluetoothError.NoUser);
        }
    }

    /**
     * Read by prepareScan and used as seconds for the scan timeout.
     */
    protected long getConnectionTimeoutInterval() {
        return getBluetoothPeripheral().getConnectionTimeoutInterval();
    }

    /**
     * Treats TURNING_ON and ON as enabled. TURNING_OFF, OFF and any other value count as disabled.
     */
    boolean checkBluetoothState(int blueToothAdapterState) {
                boolean bleEnabled = false;
                switch(blueToothAdapterState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bleEnabled = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bleEnabled = true;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bleEnabled = false;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        bleEnabled = false;
                        break;
                }
        return bleEnabled;
    }

    void validateBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // getState() is read twice. The second read picks between starting at once and
                // waiting.
                if(checkBluetoothState(adapter.getState())) {
                    if(adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                        //Wait for the adapter to be finished turning on.
                        mHandler.postDelayed(new Runnable() { @Override public void run() { beginScan();
                        }}, 500);
                    } else {
                        beginScan();
                    }
                } else {
                    // Also halts the operation, because handleError always ends in haltOperation.
                    handleError(BluetoothError.BluetoothTurnedOff);
                }
    }

    /**
     * Reported to the listener as a Cancelled failure, followed by the usual halt and cleanup.
     */
    protected void cancelOperation() {
        if(getState() != ControllerState.INACTIVE) {
            this.handleError(BluetoothError.Cancelled);
        }
    }

    /**
     * Called before the state is reset, so an override still sees the state the operation stopped
     * in.
     */
    protected void preHalt() {}

    /**
     * Shared end of both success and failure. The stack trace is logged to show which path halted
     * the operation.
     */
    protected void haltOperation() {
        Log.w(Arrays.toString(Thread.currentThread().getStackTrace()));
        preHalt();
        this.setState(ControllerState.INACTIVE);
        Log.i("haltOperation  INACTIVE");
        this.cleanup();
    }

    /**
     * Safe to call when no timeout is pending.
     */
    void removeOperationTimeout() {
        this.mHandler.removeCallbacks(operationTimeout);
        operationTimeout = null;
    }

    /**
     * Stops timers and the scan first, then unregisters the bond receiver, then resets flags and
     * drops subscriptions and records. The controller is left ready for another
     * performOperationForPeripheral call.
     */
    void cleanup() {
        removeOperationTimeout();
        removePendingStateMachineStep();
        stopScan();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That is expected when no connection was attempted or the receiver was
            // already removed.
            BelnovelMobile.getApplicationContext().unregisterReceiver(this.belnovelPairReceiver);
        } catch(IllegalArgumentException e) {
            Log.i("belnovelPairReceiver not registered. OK.");
        }

        /* Clean up state */
        peripheralFound = false;

        // Cleared so that late Rx or broadcast callbacks after the halt reach no listener.
        bluetoothControllerListener = null;

        //Disconnect all of our connections.
        if (!clientSubscriptions.isUnsubscribed()) {
            // clear() unsubscribes every held subscription but keeps the composite usable. Later
            // add() calls in the next operation are still tracked and not unsubscribed at once.
            clientSubscriptions.clear();
        }

        records.clear();

    }

    /**
     * Maps Rx errors to listener errors. A TimeoutException, from the scan or the connect timeout,
     * becomes ConnectionTimeout. Any other BleGattException status and every other throwable
     * become CommunicationFailure. Every mapped case halts the operation.
     */
    void handleThrowable(Throwable error) {
        Log.e(new Exception(error));
        if(error instanceof BleGattException) {
            // This status is swallowed with no listener callback and no halt, so the operation
            // stays in whatever state it was in.
            if(((BleGattException)error).getStatus() == NOTIFICATION_DISCONNECT_ERROR) {
                // This error is thrown when the peripheral disconnects during an operation in process.
                // Generally at this point it is in a  cleanup process and there is not anywhere
                // really to go with a failure at this point.
                return;
            }
        } else if(error instanceof TimeoutException) {
            handleError(BluetoothError.ConnectionTimeout);
            return;
        }
        handleError(BluetoothError.CommunicationFailure);
    }

    /**
     * The listener is told before haltOperation runs, because cleanup sets the listener to null.
     * Reversing these two steps would drop the failure callback.
     */
    protected void handleError(BluetoothError bluetoothErrorCode) {
        Log.w(Arrays.toString(Thread.currentThread().getStackTrace()));
        Log.w(bluetoothErrorCode.getMessage());
        if(bluetoothControllerListener != null) {
            bluetoothControllerListener.onFail(this, bluetoothErrorCode);
        }
        haltOperation();
    }



    protected void handleSuccess() {
        // For example, a READ operation with zero records fails with NoReading, while a SCAN
        // operation with zero records still succeeds.
        if(records.isEmpty() && operation() == ControllerMode.READ)  {
            this.handleError(BluetoothError.NoReading);
        } else {
            if(bluetoothControllerListener != null) {
                // A copy is passed because haltOperation below clears records.
                bluetoothControllerListener.onSuccess(this, new ArrayList<>(records));
            }
            haltOperation();
        }
    }

    void beginScan() {
        Log.i("Beginning scan");
        // The state is set before startScan, so a cancel that arrives during the scan is seen as
        // an active operation.
        setState(ControllerState.SCANNING);
        startScan();
    }

    protected void startScan() {
        Log.i("startScan");
        // Reset here so a restarted scan can accept a match again.
        peripheralFound = false;

        // Kept both in scanSubscription and in the composite, so stopScan can end only the scan
        // while cleanup ends everything.
        scanSubscription = prepareScan()
                .subscribe(new Action1<RxBleScanResult>() {
                    @Override
                    public void call(RxBleScanResult scanResult) {
                        // Only results that passed the filter and triggered onPeripheralFound
                        // reach this hook.
                        onPeripheralScan(scanResult.getBleDevice(), scanResult.getScanRecord());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A scan timeout ends up here as a TimeoutException and is reported as
                        // ConnectionTimeout.
                        handleThrowable(throwable);
                    }
                });
        clientSubscriptions.add(scanSubscription);
    }

    /**
     * Hardware filtering is off; matching is done in software by isCorrectPeripheral. Low-latency
     * mode favours finding the device quickly over saving power.
     */
    ScanSettings scanSettings = new ScanSettings.Builder()
            .setUseHardwareFilteringIfSupported(false)
            .setUseHardwareCallbackTypesIfSupported(true) // Discover ASAP
            .setUseHardwareBatchingIfSupported(true)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

    private Subscription scanSubscription;

    /**
     * Wraps the scanner in an RxScanSubscriber and turns each scan result into an RxBleScanResult.
     * That result holds the client's device for the same address, the RSSI and the raw
     * advertisement bytes.
     */
    Observable<RxBleScanResult> createScanObservable() {
        return Observable.create(new RxScanSubscriber(
                leScanner, bluetoothPeripheral, scanSettings))
                .map(new Func1<ScanResult, RxBleScanResult>() {
                    @Override
                    public RxBleScanResult call(ScanResult scanResult) {
                        RxBleDevice currentDevice = client.getBleDevice(scanResult.getDevice().getAddress());
                        return new RxBleScanResult(
                                currentDevice,
                                scanResult.getRssi(),
                                scanResult.getScanRecord().getBytes()
                        );
                    }
                })
                .doOnNext(new Action1<RxBleScanResult>() {
                    @Override
                    public void call(RxBleScanResult scanResult) {
                        Log.d(String.format("Processing scan result for device: %s", scanResult.getBleDevice().getMacAddress()));
                        Log.d(Arrays.toString(scanResult.getScanRecord()));
                    }
                });
    }

    /**
     * Only matching results reach onPeripheralFound and the timeout. Non-matching advertisements
     * therefore do not reset the timer, so with an interval of 30 a scan that sees no match for 30
     * seconds fails with TimeoutException.
     */
    Observable<RxBleScanResult> prepareScan() {
        return createScanObservable()
                .filter(
                        new Func1<RxBleScanResult, Boolean>() {
                            @Override
                            public Boolean call(RxBleScanResult scanResult) {
                                return isCorrectPeripheral(scanResult.getBleDevice(), scanResult.getScanRecord());
                            }
                        }
                )
                .doOnNext(new Action1<RxBleScanResult>() {
                    @Override
                    public void call(RxBleScanResult result) {
                        onPeripheralFound(result.getBleDevice(), result.getScanRecord());
                    }
                })
                .timeout(getConnectionTimeoutInterval(), TimeUnit.SECONDS);
    }

    /**
     * Emits the first matching device and then completes. onPeripheralFound still runs for it
     * through prepareScan's doOnNext.
     */
    Observable<RxBleDevice> prepareScanDevice() {
        return prepareScan().take(1)
                .map(new Func1<RxBleScanResult, RxBleDevice>() {
                    @Override
                    public RxBleDevice call(RxBleScanResult result) {
                        return result.getBleDevice();
                    }
                });

    }

    /**
     * Does nothing when no scan is running, so cleanup and onPeripheralFound can both call it.
     */
    protected void stopScan() {
        Log.i("stopScan");
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            scanSubscription.unsubscribe();
            clientSubscriptions.remove(scanSubscription);
            scanSubscription = null;
        }
    }

    /**
     * A null device is ignored. Otherwise the stale bond is removed if needed and the receivers
     * are registered before the connection starts, so broadcasts during connecting are caught.
     */
    protected void connectToBluetoothPeripheral(RxBleDevice device) {
        if(device != null) {
            removeUnsupportedPersistentBondInformation(device);
            registerCommonFilters();
            belnovelConnectGatt(device, false);
        }
    }

    /**
     * Each action gets its own IntentFilter registration on one receiver. A single
     * unregisterReceiver call in cleanup or registerBondReceiver removes all four.
     */
    protected void registerCommonFilters() {
        // The first connection has no receiver yet; createBond later replaces this one.
        if (belnovelPairReceiver == null) {
            belnovelPairReceiver = new RxBondReceiver(this, bluetoothDevice, null);
        }
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    }


    /**
     * The bond receiver is registered before createBond, so the bond state broadcasts that follow
     * are not missed.
     */
    protected void createBond(RxBleDevice bluetoothDevice, RxBleConnection gatt) {
        registerBondReceiver(bluetoothDevice, gatt);
        bluetoothDevice.getBluetoothDevice().createBond();
    }


    /**
     * Swaps in a receiver that carries the connection, so BOND_BONDED can start service discovery
     * on it. After this, only bond state changes are received; pairing requests and ACL events no
     * longer reach handlePairReceiver.
     */
    private void registerBondReceiver(RxBleDevice bluetoothDevice, RxBleConnection gatt) {
        try {
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        } catch(IllegalArgumentException e) {
            Log.i("belnovelPairReceiver not registered. OK.");
        }
        belnovelPairReceiver = new RxBondReceiver(this, bluetoothDevice, gatt);
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * Removes an existing bond before connecting only for peripherals whose subclass reports no
     * persistent bond support.
     */
    protected void removeUnsupportedPersistentBondInformation(RxBleDevice bluetoothDevice) {
        if(!supportsPersistentBondInformation()) {
            Log.i("Removing bond....");
            if(bluetoothDevice != null) {
                removeBond(bluetoothDevice);
            }
        }
    }

    /**
     * The default keeps existing bonds; subclasses return false to force unpairing before each
     * connection.
     */
    protected boolean supportsPersistentBondInformation() {
        return true;
    }

    protected boolean requiresPin() {
        // True only for two specific manufacturer and OS release pairs, matched exactly against
        // Build values.
        return ((Build.MANUFACTURER.toUpperCase().equals("SONY") && Build.VERSION.RELEASE.equals("5.1")) || (Build.MANUFACTURER.toUpperCase().equals("LGE") && Build.VERSION.RELEASE.equals("5.1.1")));
    }


    //Convenience method.
    protected RxBleDevice getFromBondedList() {
        // Returns the first bonded device whose name matches the peripheral's pattern, or null
        // when none matches or no devices are bonded.
        RxBleDevice device=null;
        Set<RxBleDevice> pairedDevices = client.getBondedDevices();
        for(RxBleDevice candidate : pairedDevices) {
            if(isCorrectName(candidate.getName())) {
                device = candidate;
                break;
            }
        }
        return device;
    }

    /**
     * Uses the client's bonded set and the RxBleDevice equality that set relies on.
     */
    boolean existsInBondedList(RxBleDevice deviceToFind) {
        return client.getBondedDevices().contains(deviceToFind);
    }

    /**
     * Calls BluetoothDevice's hidden removeBond by reflection. The result is true whenever the
     * device was in the bonded list, even if the reflective call threw and was only logged. It is
     * false when the device was not bonded.
     */
    protected boolean removeBond(RxBleDevice bluetoothDevice) {
        boolean unpaired = true;
        if(existsInBondedList(bluetoothDevice)) {
            try {
                Method m = Class.forName(BluetoothDevice.class.getCanonicalName()).getMethod("removeBond");
                m.invoke(bluetoothDevice.getBluetoothDevice());
                Log.i("Cleared Pairing for " + bluetoothDevice.getMacAddress());
            } catch (Throwable e) {
                Log.e("Error un-pairing", e);
            }
        } else {
            Log.i("Unpair: no peripheral found for " + bluetoothDevice.getMacAddress());
            unpaired = false;
        }
        return unpaired;
    }

    /**
     * Entry point for broadcasts caught by RxBondReceiver. The device and connection are the ones
     * that receiver was built with, so the connection is null for the first receiver from
     * registerCommonFilters. ACL_CONNECTED and ACL_DISCONNECT_REQUESTED are only logged.
     */
    void handlePairReceiver(RxBleDevice bluetoothDevice, RxBleConnection gatt, String intentAction, Intent intent) {
        Log.d("PairReceiver received: " + intentAction);
        switch (intentAction) {
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                Log.d("PairReceiver, ACTION_BOND_STATE_CHANGED: bondState: " + bondState + " previousBondState: " + previousBondState);
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d("Bonded: now connecting");
                        // The state is set before the hook, whose default starts service discovery
                        // on the stored connection.
                        setState(ControllerState.CONNECTING_BONDED);
                        onPeripheralBonded(bluetoothDevice, gatt);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // A bond that falls back from BONDING to NONE is only logged. No error is
                        // raised and nothing is retried here.
                        if(previousBondState == BluetoothDevice.BOND_BONDING) {
                            Log.d("BOND_STATE reverted.");
                            Log.d("Peripheral not paired: now bonding");
                        }
                        break;
                }
                break;

            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                pairingRequestHandler(intent);
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // Only a drop during CONNECTING counts as a pairing failure. Drops in later states
                // are left to the disconnect observers.
                if(getState() == ControllerState.CONNECTING) {
                    this.handleError(BluetoothError.PairingFailure);
                }
                break;

        }
    }

    /**
     * Answers a pairing request without user input. It encodes the peripheral's PIN string as
     * UTF-8, sets it on the device from the intent, confirms the pairing, then calls the hidden
     * cancelPairingUserInput by reflection. A missing or failing reflective method is only printed
     * and does not stop the pairing.
     */
    void pairingRequestHandler(Intent intent) {
        int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
        Log.d("PairReceiver, ACTION_PAIRING_REQUEST: pairing variant is " + pairingVariant);
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        byte[] pinBytes = (getBluetoothPeripheral().getPinString()).getBytes(StandardCharsets.UTF_8);
        Log.d("Try to set the PIN");
        bluetoothDevice.setPin(pinBytes);
        bluetoothDevice.setPairingConfirmation(true);
        try {
            Method m = bluetoothDevice.getClass().getMethod("cancelPairingUserInput");
            m.invoke(bluetoothDevice);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any emission ends the connection observables through takeUntil. triggerDisconnect and
     * registerForDisconnect emit here. Being a PublishSubject, it reaches only connections
     * subscribed at that moment.
     */
    PublishSubject<RxBleConnection> disconnectSubject = PublishSubject.create();

    protected Observable<RxBleConnection> connectRxGatt(RxBleDevice bluetoothDevice, boolean autoConnect) {
        // Operator order matters. retry wraps only establishConnection. takeUntil ends the stream
        // on a disconnect emission. The delay lies inside the timeout window. For example, an
        // interval of 20 fails with TimeoutException if no connection, plus the 100 ms delay,
        // arrives within 20 seconds.
        return bluetoothDevice.establishConnection(BelnovelMobile.getApplicationContext(), autoConnect)
                .retry(numberOfGattConnectRetriesAllowed)
                .takeUntil(disconnectSubject) // your own mechanism for reacting to disconnections
                .delay(delayBeforeCallingConnectGatt, TimeUnit.MILLISECONDS)
                // Times the connecting only: the connection emits once and stays open while in use.
                .timeout(new Func0<Observable<Long>>() {
                    @Override
                    public Observable<Long> call() {
                        return Observable.timer(bluetoothPeripheral.getConnectionTimeoutInterval(), TimeUnit.SECONDS);
                    }
                }, new Func1<RxBleConnection, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(RxBleConnection connection) {
                        return Observable.never();
                    }
                })
                .compose(new ConnectionSharingAdapter())
                .doOnNext(
                        new Action1<RxBleConnection>() {
                            @Override
                            public void call(RxBleConnection connection) {
                                // Runs for each emitted connection, so each new connection adds
                                // its own state-change subscription.
                                registerForDisconnect(bluetoothDevice, connection);
                            }
                        }
                );
    }

    /**
     * Sets up two independent timeouts: the Rx connect timeout in connectRxGatt, and a handler
     * runnable after the reading timeout interval. For example, an interval of 60 posts the
     * runnable for 60000 ms. Only cleanup removes it, so it also bounds the work done after
     * connecting.
     */
    protected void belnovelConnectGatt(RxBleDevice bluetoothDevice, boolean autoConnect) {
        operationTimeout = new Runnable() {
            @Override
            public void run() {
                handleError(BluetoothError.ConnectionTimeout);
            }
        };

        Subscription s = connectRxGatt(bluetoothDevice, autoConnect)
                .subscribe(
                        new Action1<RxBleConnection>() {
                            @Override
                            public void call(RxBleConnection connection) {
                                Log.i("On gatt connected " + bluetoothDevice.getMacAddress());
                                onGattConnected(bluetoothDevice, connection, 0);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // handleThrowable reports the error and halts; the error is logged
                                // a second time afterwards.
                                handleThrowable(throwable);
                                Log.e(new Exception(throwable));
                            }
                        });

        clientSubscriptions.add(s);

        mHandler.postDelayed(operationTimeout, getBluetoothPeripheral().getReadingTimeoutInterval() * 1000);
    }

    // make this accessible so we can remove it
    CompositeSubscription clientSubscriptions = new CompositeSubscription();

    /**
     * On DISCONNECTED, the hook runs first and then the subject is told, which completes the
     * connection observable for current subscribers. Errors on the state stream go through
     * handleThrowable and halt the operation.
     */
    void registerForDisconnect(final RxBleDevice bluetoothDevice, final RxBleConnection connection) {
        Subscription s = bluetoothDevice.observeConnectionStateChanges()
                .subscribe(
                        new Action1<RxBleConnection.RxBleConnectionState>() {
                            @Override
                            public void call(RxBleConnection.RxBleConnectionState connectionState) {
                                if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                                    onGattDisconnected(bluetoothDevice, connection, 0);
                                    disconnectSubject.onNext(connection);
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        });

        clientSubscriptions.add(s);
    }

    /**
     * A 4-character UUID is compared with characters 4 to 7 of the full string, ignoring case. For
     * example, "ABCD" matches "0000abcd-0000-1000-8000-00805f9b34fb". A 36-character UUID must
     * match the whole string. Any other length returns false. The 4-character case needs
     * serviceUuidString to be at least 8 characters long, or substring throws.
     */
    boolean compareUuid(String serviceUuidString, String blueToothUUID) {
        boolean match = false;
        switch(blueToothUUID.length()) {
            case 4:
                match = serviceUuidString.substring(4,8).equalsIgnoreCase(blueToothUUID);
                break;
            case 36:
                match = serviceUuidString.equalsIgnoreCase(blueToothUUID);
                break;
            default:
                break;
        }
        return match;
    }

    /**
     * Chooses one action by property bit, in the order READ, NOTIFY, INDICATE. A characteristic
     * with both READ and NOTIFY is only read. The state becomes LISTENING even for a read. The
     * flatMap turns the nested notification stream into a flat stream of values.
     */
    Observable<byte[]> doRxCharacteristicAction(RxBleDevice bluetoothDevice, RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        setState(ControllerState.LISTENING);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            return readRxCharacteristic(bluetoothDevice, connection, characteristic);
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            return setupRxNotification(bluetoothDevice, connection, characteristic)
                    .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> call(Observable<byte[]> bytes) {
                            return bytes;
                        }
                    });
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            return setupRxIndication(bluetoothDevice, connection, characteristic)
                    .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> call(Observable<byte[]> bytes) {
                            return bytes;
                        }
                    });
        } else {
            // Returned as an error observable, so the failure reaches whoever subscribes, not this
            // method.
            return Observable.error(new Throwable("Characteristic does not have valid properties"));
        }
    }

    void writeClientCharacteristicConfigurationDescriptorProperty(RxBleDevice bluetoothDevice, RxBleConnection connection, BluetoothGattCharacteristic characteristic) {
        // Same order as doRxCharacteristicAction, through the methods that hand the values to the
        // on* hooks.
        int properties = characteristic.getProperties();
        setState(ControllerState.LISTENING);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            readCharacteristic(bluetoothDevice, connection, characteristic);
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            setupNotification(bluetoothDevice, connection, characteristic);
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            setupIndication(bluetoothDevice, connection, characteristic);
        } else {
            // Not a BleGattException or a TimeoutException, so this becomes CommunicationFailure
            // and halts the operation.
            handleThrowable(new Throwable("Characteristic does not have valid properties"));
        }
    }

    // Setup descriptors and characteristic for NOTIFY/INDICATE
    Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice bluetoothDevice, final RxBleConnection connection, @NonNull String characteristicUUID) {
        // UUID.fromString needs the full 36-character form. A 4-character code throws
        // IllegalArgumentException here, unlike findCharacteristic, which expands short codes.
        Observable<BluetoothGattCharacteristic> characteristic = findRxCharacteristic(connection, UUID.fromString(characteristicUUID));
        return characteristic.flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                return setupRxNotification(bluetoothDevice, connection, bluetoothGattCharacteristic);
            }
        });
    }

    Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // The outer observable emits once the library has set up notifications. Each inner stream
        // of values then passes through getNotificationFromObservable for logging and error
        // handling.
        return connection
                .setupNotification(characteristic)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> notification) {
                        return getNotificationFromObservable(bluetoothDevice, connection, characteristic, notification);
                    }
                })
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> notification) {
                        Log.i("Set up notifications for " + characteristic.getUuid().toString());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    Observable<byte[]> getNotificationFromObservable(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic, Observable<byte[]> notification) {
        // Logs each value. An error on the value stream is turned into a normal completion, so
        // subscribers such as setupNotification do not pass it to handleThrowable and no failure
        // is reported for it.
        return notification
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] value) {
                        if (characteristic != null) {
                            Log.i("On characterisitic changed " + characteristic.getUuid().toString());
                            Log.d(value);
                        }
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends byte[]>>() {
                    @Override
                    public Observable<? extends byte[]> call(Throwable throwable) {
                        return Observable.empty();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    Observable<byte[]> getNotificationFromObservable(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final String characteristicUUID, Observable<byte[]> notification) {
        // Same handling as the characteristic overload, but logged under the UUID string. A null
        // UUID only skips the logging.
        return notification
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] value) {
                        if (characteristicUUID != null) {
                            Log.i("On characterisitic changed " + characteristicUUID);
                            Log.d(value);
                        }
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends byte[]>>() {
                    @Override
                    public Observable<? extends byte[]> call(Throwable throwable) {
                        return Observable.empty();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }


    void setupNotification(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // Once setup emits, onDescriptorWrite receives the characteristic's Client Characteristic
        // Configuration descriptor, found by expanding the standard 16-bit code, with status 0.
        // Each later value triggers onCharacteristicChanged, which is not passed the value bytes.
        // Setup errors halt the operation through handleThrowable.
        final Subscription s = setupRxNotification(bluetoothDevice, connection, characteristic)
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> observable) {
                        onDescriptorWrite(bluetoothDevice, connection, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid()), 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> bytes) {
                        return bytes;
                    }
                })
                .subscribe(
                        new Action1<byte[]>() {
                            @Override
                            public void call(byte[] value) {
                                onCharacteristicChanged(bluetoothDevice, connection, characteristic);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        }
                );
        clientSubscriptions.add(s);
    }

    Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice bluetoothDevice, final RxBleConnection connection, @NonNull String characteristicUUID) {
        // Same lookup as the notification overload, so it also needs a full 36-character UUID
        // string.
        Observable<BluetoothGattCharacteristic> characteristic = findRxCharacteristic(connection, UUID.fromString(characteristicUUID));
        return characteristic.flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                return setupRxIndication(bluetoothDevice, connection, bluetoothGattCharacteristic);
            }
        });
    }

    Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // Like setupRxNotification but for indications. Inner streams get the same logging and
        // error-to-completion handling.
        return connection
                .setupIndication(characteristic)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> notification) {
                        return getNotificationFromObservable(bluetoothDevice, connection, characteristic, notification);
                    }
                })
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> notification) {
                        Log.i("Set up indications for " + characteristic.getUuid().toString());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.i("Error setting up indication");
                        Log.e(new Exception(throwable));
                    }
                });
    }


    void setupIndication(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // Same flow as setupNotification: onDescriptorWrite fires with the configuration
        // descriptor once indications are set up, then onCharacteristicChanged fires for each
        // indicated value.
        final Subscription s = setupRxIndication(bluetoothDevice, connection, characteristic)
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> observable) {
                        onDescriptorWrite(bluetoothDevice, connection, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid()), 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> bytes) {
                        return bytes;
                    }
                })
                .subscribe(
                        new Action1<byte[]>() {
                            @Override
                            public void call(byte[] value) {
                                onCharacteristicChanged(bluetoothDevice, connection, characteristic);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        }
                );
        clientSubscriptions.add(s);
    }

    Observable<byte[]> readRxCharacteristic(RxBleDevice bluetoothDevice, RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // A single read whose value is logged. Errors are logged and passed on to the subscriber.
        return connection
                .readCharacteristic(characteristic)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] value) {
                        Log.i("On characterisitic read " + characteristic.getUuid().toString());
                        Log.d(value);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    void readCharacteristic(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // onCharacteristicRead is called with status 0 and no value bytes, and any read error
        // halts the operation.
        Subscription s = readRxCharacteristic(bluetoothDevice, connection, characteristic)
                .subscribe(
                        new Action1<byte[]>() {
                            @Override
                            public void call(byte[] value) {
                                onCharacteristicRead(bluetoothDevice, connection, characteristic, 0);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        }
                );
        clientSubscriptions.add(s);
    }

    Observable<byte[]> writeRxCharacteristic(RxBleDevice bluetoothDevice, RxBleConnection connection, final String uuid, byte[] valueBytes) {
        // Looks the characteristic up by full UUID string. A malformed string throws from
        // UUID.fromString before any Rx work starts.
        return connection
                .writeCharacteristic(UUID.fromString(uuid), valueBytes)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.i("On characterisitic write " + uuid);
                        Log.d(bytes);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    Observable<byte[]> writeRxCharacteristic(RxBleDevice bluetoothDevice, RxBleConnection connection, final BluetoothGattCharacteristic characteristic, byte[] valueBytes) {
        // Writes to a characteristic object already in hand, skipping the UUID lookup of the
        // string overload.
        return connection
                .writeCharacteristic(characteristic, valueBytes)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.i("On characterisitic write " + characteristic.getUuid().toString());
                        Log.d(bytes);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    void writeCharacteristic(final RxBleDevice bluetoothDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic, byte[] valueBytes) {
        // onCharacteristicWrite gets status 0 after the write emits, and any error halts the
        // operation.
        Subscription s = writeRxCharacteristic(bluetoothDevice, connection, characteristic, valueBytes)
                .subscribe(
                        new Action1<byte[]>() {
                            @Override
                            public void call(byte[] bytes) {
                                onCharacteristicWrite(bluetoothDevice, connection, characteristic, 0);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleThrowable(throwable);
                            }
                        }
                );
        clientSubscriptions.add(s);
    }

    Observable<byte[]> writeRxDescriptor(RxBleDevice bluetoothDevice, RxBleConnection connection, final BluetoothGattDescriptor descriptor, byte[] valueBytes) {
        // Only successful writes are logged here. Errors go to the subscriber without being logged
        // first.
        return connection
                .writeDescriptor(descriptor, valueBytes)
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.i("On Descriptor Write " + descriptor.getUuid().toString());
                        Log.d(bytes);
                    }
                });
    }

    Observable<RxBleDeviceServices> discoverRxServices(RxBleDevice bluetoothDevice, RxBleConnection connection) {
        // retry sits after delay, so each retry calls discoverServices again and waits the delay
        // again. With two retries allowed, discovery runs at most three times. Each success logs
        // every service UUID.
        return connection.discoverServices()
                .delay(delayBeforeCallingDiscoverSevicesInMs, TimeUnit.MILLISECONDS)
                .retry(DISCOVERED_SERVICES_READING_RETRIES_ALLOWED)
                .doOnNext(new Action1<RxBleDeviceServices>() {
                    @Override
                    public void call(RxBleDeviceServices rxBleDeviceServices) {
                        Log.i("On services discovered");
                        for (BluetoothGattService service : rxBleDeviceServices.getBluetoothGattServices()) {
                            Log.d(service.getUuid().toString());
                        }
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    void discoverServices(final RxBleDevice bluetoothDevice, final RxBleConnection connection) {
        // DISCOVERING_SERVICES is set before subscribing, so an ACL drop during discovery is not
        // treated as a pairing failure.
        setState(ControllerState.DISCOVERING_SERVICES);
        Subscription s = discoverRxServices(bluetoothDevice, connection).subscribe(
                new Action1<RxBleDeviceServices>() {
                    @Override
                    public void call(RxBleDeviceServices rxBleDeviceServices) {
                        // The hook gets status 0 but not the discovered services; subclasses fetch
                        // characteristics through the connection.
                        onServicesDiscovered(bluetoothDevice, connection, 0);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }
        );
        clientSubscriptions.add(s);
    }


    protected BluetoothGattCharacteristic findCharacteristic(RxBleConnection gatt, String serviceUUID, String uuidString) {
        UUID characteristicUUID;
        // A 4-character code is expanded to a full UUID through CompatBluetoothUuid. Anything else
        // must parse with UUID.fromString. The serviceUUID argument plays no part in the lookup.
        if(uuidString.length() == 4) {
            characteristicUUID = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(uuidString).getUuid();
        } else {
            characteristicUUID = UUID.fromString(uuidString);
        }
        // Blocks the calling thread until the characteristic arrives. A lookup error is thrown
        // from this call as an exception instead of going through handleThrowable.
        return findRxCharacteristic(gatt, characteristicUUID).toBlocking().first();
    }


    // this is designed to get the characteristic
    Observable<BluetoothGattCharacteristic> findRxCharacteristic(RxBleConnection connection, UUID characteristicUUID) {
        // Only logs around the library lookup. Errors reach the subscriber after being logged.
        return connection.getCharacteristic(characteristicUUID)
                .doOnNext(new Action1<BluetoothGattCharacteristic>() {
                    @Override
                    public void call(BluetoothGattCharacteristic characteristic) {
                        Log.i("Found characteristic " + characteristic.getUuid().toString());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(new Exception(throwable));
                    }
                });
    }

    void triggerDisconnect() {
        // Emits null, which RxJava 1 allows. takeUntil in connectRxGatt reacts to any emission, so
        // current connections complete.
        disconnectSubject.onNext(null);
    }

    /*
     * Delegate methods for outcomes.
     * Override methods that you're interested in. This replicates the BluetoothGattCallback methods.
     */
    protected void onPeripheralScan(@NonNull RxBleDevice device, @NonNull byte[] scanRecord) {}
    /**
     * Synchronized together with the flag, so a second matching result arriving while the first is
     * handled is ignored. The scan stops before the listener is told and before connecting, so no
     * further results arrive during the connection.
     */
    synchronized void onPeripheralFound(RxBleDevice device, byte[] scanRecord) {
        if(!peripheralFound) {
            peripheralFound = true;
            bluetoothDevice = device;
            stopScan();
            if (bluetoothControllerListener != null) {
                bluetoothControllerListener.onPeripheralFound(this, bluetoothDevice.getBluetoothDevice());
            }
            connectToBluetoothPeripheral(bluetoothDevice);
        }
    }

    /**
     * Called with status 0 once the connection emits. Subclasses start their GATT work here, for
     * example createBond or discoverServices.
     */
    protected void onGattConnected(RxBleDevice bluetoothDevice, RxBleConnection connection, int status) {
    }

    /**
     * Called from registerForDisconnect with status 0 before the disconnect subject is told.
     */
    void onGattDisconnected(RxBleDevice bluetoothDevice, RxBleConnection connection, int status) {

    }

    /**
     * Reached from handlePairReceiver on BOND_BONDED. The connection is the one given to
     * createBond, and it is null for a bond state change seen by the first receiver.
     */
    void onPeripheralBonded(RxBleDevice bluetoothDevice, RxBleConnection connection) {
        discoverServices(bluetoothDevice, connection);
    }

    /**
     * Called with status 0 after discovery succeeds; errors go to handleThrowable instead.
     */
    void onServicesDiscovered(RxBleDevice bluetoothDevice, RxBleConnection connection, int status) {
    }

    /**
     * Called once per successful read with status 0.
     */
    void onCharacteristicRead(RxBleDevice bluetoothDevice, RxBleConnection connection, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Called once per successful write with status 0.
     */
    void onCharacteristicWrite(RxBleDevice bluetoothDevice, RxBleConnection connection, BluetoothGattCharacteristic characteristic, int status) {

    }

    /**
     * Called for each notified or indicated value.
     */
    void onCharacteristicChanged(RxBleDevice bluetoothDevice, RxBleConnection connection, BluetoothGattCharacteristic characteristic) { }

    /**
     * Nothing in this class calls this hook.
     */
    void onDescriptorRead(RxBleDevice bluetoothDevice, RxBleConnection connection, BluetoothGattDescriptor descriptor, int status) {

    }

    /**
     * Called with status 0 when notification or indication setup completes, not after a
     * writeRxDescriptor call.
     */
    void onDescriptorWrite(RxBleDevice bluetoothDevice, RxBleConnection connection, BluetoothGattDescriptor descriptor, int status) {

    }
    /**
     * Returns whatever performOperationForPeripheral stored, so it is null before the first
     * operation.
     */
    protected BluetoothPeripheral getBluetoothPeripheral() {
        return bluetoothPeripheral;
    }
}
