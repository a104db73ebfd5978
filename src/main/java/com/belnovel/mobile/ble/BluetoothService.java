/*
 * Runs as a sticky started service that scans in low power for the peripherals handed to it in
 * start intents and reads each one it finds in the background. Each matching scan result is
 * processed on an executor thread. That thread creates one BluetoothPeripheralController per
 * device, tracked in bluetoothControllers, with this service as listener, so success and failure
 * come back to the listener methods here. Those methods report to the proxy, remove the
 * controller, and on success start a 15-second cooldown for the device in deviceLastReadMap. The
 * two maps are guarded by their own locks, always taken in the order controllers then cooldown.
 */
package com.belnovel.mobile.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;

import com.belnovel.common.IntentHelper;
import com.belnovel.common.Log;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BluetoothService extends Service implements BluetoothPeripheralControllerListener{

    private static final Log log = new Log(true);

    private BluetoothLeScannerCompat bluetoothScanner;

    private PassiveBluetoothProxy proxy;

    private List<ScanFilter> scanFilters;

    /**
     * The peripherals currently scanned for. Each start intent replaces the set, and onTaskRemoved
     * passes it to the restarted service.
     */
    private final HashSet<BluetoothPeripheral> peripherals = new HashSet<>();

    private final Map<BluetoothDevice, Date> deviceLastReadMap = new HashMap<>();

    /**
     * A concurrent map, yet compound steps such as check-then-create still synchronize on it so
     * that two scan threads cannot both create a controller for one device.
     */
    private final Map<BluetoothDevice, BluetoothPeripheralController> bluetoothControllers = new ConcurrentHashMap<>();

    /**
     * Hardware callback types and batching are used when the chip supports them, but not hardware
     * filtering. The power-save setting alternates 3000 ms of scanning with 3000 ms of rest.
     * ALL_MATCHES reports every advertisement, so repeats are stopped by the controller map and
     * the cooldown, not by the scanner.
     */
    private ScanSettings scanSettings = new ScanSettings.Builder().setUseHardwareFilteringIfSupported(false).setUseHardwareCallbackTypesIfSupported(true).setUseHardwareBatchingIfSupported(true).setPowerSave(3000, 3000).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();

    private boolean scanning = false;

    /**
     * A cached pool, so each simultaneous scan result gets its own thread. It is shut down in
     * cleanup, after which the scan callbacks stop submitting work.
     */
    private ExecutorService scanExecutor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        //Initialize the BelnovelMobile singleton
        BelnovelMobile.getInstance().initialize(getApplicationContext());
        bluetoothScanner = BluetoothLeScannerCompat.getScanner();
        proxy = new PassiveBluetoothProxy(getApplicationContext());

        // The state receiver registered here is unregistered in cleanup, so the two stay paired
        // across the service's lifetime.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothBroadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log.d("BluetoothService onStartCommand");

        //If the service was started with an intent, parse it
        if (intent != null) {
            // Delays are applied before the peripherals start a scan, so devices listed for delay
            // are already on cooldown when the first results arrive.
            handleIntentDelays(intent);
            handleIntentPeripherals(intent);
        } else {
            log.w("BluetoothService was passed a null intent... ignoring...");
        }

        //Return START_STICKY so that the system will attempt to re-create it if killed
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        log.d("BelnovelBluetoothService onDestroy()");
        //Stop scanning, cancel all controllers, shut down the executor and unregister the receiver
        cleanup();
        //Call the parent onDestroy method LAST
        super.onDestroy();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        //This is a started service, not a bound service. Return null
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        //Schedule a restart of the service shortly after the task is removed
        Intent intent = new Intent(this, BluetoothService.class);
        // The restarted service reads this set back in handleIntentPeripherals and resumes
        // scanning for the same peripherals; cooldowns are not carried over.
        intent.putExtra("peripherals", peripherals);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 0 and no flags; the restart fires about one second after the task is
        // removed and wakes the device.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pintent);
    }

    /**
     * Marks the devices passed in the intent as recently read so they are skipped for a while
     * @param intent the intent carrying the devices to delay
     */
    public void handleIntentDelays(Intent intent) {
        BluetoothDevice[] devicesToDelay = IntentHelper.parseParcelable(intent, "peripheralsToDelay", BluetoothDevice.class, BluetoothDevice[].class);
        // A missing array is skipped; each listed device gets the same 15-second cooldown as a
        // device just read.
        if (devicesToDelay != null) {
            for (BluetoothDevice d : devicesToDelay) {
                setLastTimeRead(d);
            }
        }
    }

    /**
     * Accept HashSet of Peripherals that should be used in scanning for peripherals within the background service
     * @param intent the intent carrying the peripherals
     */
    public void handleIntentPeripherals(Intent intent) {
        HashSet<BluetoothPeripheral> intentPeripherals = IntentHelper.parseSerializable(intent, "peripherals", peripherals.getClass());
        // Cleared before the check, so an intent without peripherals both empties the set and
        // stops scanning.
        peripherals.clear();
        if (intentPeripherals != null && !intentPeripherals.isEmpty()) {
            peripherals.addAll(intentPeripherals);
            log.d("Starting scan...");
            startScanning();
        } else {
            log.d("Peripherals are either null or empty. Stopping scan...");
            stopScan();
        }
    }

    public void startScanning() {
        //Stop any pending scans before starting a new scan
        stopScan();
        if (checkBluetoothPermissions()) {
            try {
                //Create the service UUID and device name filters
                setScanFilters(peripherals);
                bluetoothScanner.startScan(scanFilters, scanSettings, scanCallback);
                // Set only after startScan returns; if it throws, the exception is logged and the
                // flag stays false.
                scanning = true;
                proxy.notifyStartScan(peripherals);
                log.d("Scanning for peripherals!");
            } catch (Exception e) {
                log.e(e);
            }
        } else {
            log.d("Bluetooth Permissions required!");
            // There is no peripheral yet, so the failure is reported with null.
            proxy.notifyReadFail(null, BluetoothPeripheralController.BluetoothError.InvalidPermissions);
        }
    }

    public void stopScan() {
        // Without permissions, or with the flag false, nothing is stopped and the flag keeps its
        // value.
        if (checkBluetoothPermissions() && scanning) {
            log.d("Stopping BLE Scan");
            bluetoothScanner.stopScan(scanCallback);
            scanning = false;
            proxy.notifyStopScan();
        }
    }

    /**
     * Each peripheral can add up to two filters, one for its service UUID and one for its name,
     * and a result matching any filter is delivered. A four-character UUID such as "ABCD" is
     * expanded from a 16-bit code, while longer strings are parsed as full UUIDs.
     */
    private void setScanFilters(Set<BluetoothPeripheral> peripherals) {
        scanFilters = new ArrayList<>();
        for (BluetoothPeripheral p : peripherals) {
            if (p.getBroadcastingServiceUUID() != null) {
                ParcelUuid uuid;
                if (p.getBroadcastingServiceUUID().length() == 4) {
                    uuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(p.getBroadcastingServiceUUID());
                } else {
                    uuid = ParcelUuid.fromString(p.getBroadcastingServiceUUID());
                }

                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }
            if (p.getBroadcastingName() != null) {
                scanFilters.add(new ScanFilter.Builder().setDeviceName(p.getBroadcastingName()).build());
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            // A shut-down executor rejects new tasks, so results arriving after cleanup are
            // dropped.
            if (!scanExecutor.isShutdown()) {
                //Run in a separate thread so scan record processing does not block the scan callback
                scanExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        processScanResult(result);
                    }
                });
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (!scanExecutor.isShutdown()) {
                for (final ScanResult result : results) {
                    //Run in a separate thread so scan record processing does not block the batch callback
                    scanExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processScanResult(result);
                        }
                    });
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only logged; the scanning flag remains true.
            log.d("Scan failed. Error code " + errorCode);
        }
    };

    /**
     * The whole check-then-create runs under the controllers lock, so a device already being read
     * is skipped. The checks run in this order: existing controller, cooldown, missing scan
     * record, missing name.
     */
    private void processScanResult(ScanResult result) {
        synchronized (bluetoothControllers) {
            if (!bluetoothControllers.containsKey(result.getDevice())) {
                if (checkLastReadTime(result.getDevice())) {
                    if (result.getScanRecord() == null) {
                        log.d("Scan record was null");
                    } else if (result.getDevice().getName() == null && result.getScanRecord().getDeviceName() == null) {
                        log.d("Bluetooth device name was null");
                    } else {
                        processScanRecord(result.getDevice(), result.getScanRecord());
                    }
                } else {
                    log.d("Device used in the last 15 seconds. Skipping");
                }
            } else {
                log.d("Already created controller for peripheral. Skipping");
            }
        }
    }

    private boolean checkLastReadTime(BluetoothDevice device) {
        synchronized (deviceLastReadMap) {
            if (deviceLastReadMap.containsKey(device)) {
                Date lastRead = deviceLastReadMap.get(device);
                long lastReadTime = lastRead.getTime();

                Date now = new Date();

                // Example: a device read at time 100000 ms gives 115000 against a result at
                // 110000, which is greater, so it is skipped; at 116000 it is accepted.
                if (lastReadTime + 15000 > now.getTime()) {
                    return false;
                }
            }

            return true;
        }
    }

    private void processScanRecord(BluetoothDevice device, ScanRecord record) {
        log.d( "Processing scan result");
        BluetoothPeripheral peripheral;

        // Only the name and service UUIDs from the advertised record are used for matching.
        if ((peripheral = getPeripheralFromBluetoothDevice(record.getDeviceName(), record.getServiceUuids())) != null) {
            log.d("Found peripheral " + peripheral.getPeripheralID() + " from bluetooth scan result");
            BluetoothPeripheralController bluetoothController = new BluetoothPeripheralController();
            // Reentrant with the lock held in processScanResult. The entry is put before the read
            // starts, so success or failure callbacks can find the device for this controller.
            synchronized (bluetoothControllers) {
                bluetoothControllers.put(device, bluetoothController);
                bluetoothController.readFromPeripheral(peripheral, this);
            }

            log.d("Created bluetooth Controller for " + device.getAddress());
        }
    }

    private BluetoothPeripheral getPeripheralFromBluetoothDevice(String deviceName, List<ParcelUuid> serviceUuids) {
        // A null advertised name never matches. With no advertised UUIDs, or no broadcasting UUID
        // on the peripheral, the name pattern alone decides.
        if (deviceName != null) {
            for (BluetoothPeripheral p : peripherals) {
                // The first match wins, and HashSet iteration order is unspecified when several
                // patterns match. Advertised service UUIDs must hold the peripheral's broadcasting
                // service, as in BluetoothController.isCorrectPeripheral.
                if (p.matchesRegexPattern(deviceName) && (serviceUuids == null || serviceUuids.isEmpty() || p.getBroadcastingServiceUUID() == null
                        || serviceUuids.contains(new ParcelUuid(p.getBroadcastingService())))) {
                    return p;
                }
            }
        }
        return null;
    }


    private void setLastTimeRead(BluetoothPeripheralController controller) {
        // The device is looked up before this lock is taken: processScanResult holds the
        // controller map's lock while it takes this one, so the other order could deadlock.
        BluetoothDevice device = getBluetoothDeviceFromController(controller);
        synchronized (deviceLastReadMap) {
            if (device != null) {
                deviceLastReadMap.put(device, new Date());
            }
        }
    }

    /**
     * Used for intent delays; the device is known directly, so no controller lookup is needed.
     */
    private void setLastTimeRead(BluetoothDevice device) {
        synchronized (deviceLastReadMap) {
            deviceLastReadMap.put(device, new Date());
        }
    }

    /**
     * Linear search by equals; returns the first device mapped to this controller, or null once it
     * has been removed.
     */
    private BluetoothDevice getBluetoothDeviceFromController(BluetoothPeripheralController controller) {
        synchronized (bluetoothControllers) {
            Set<Map.Entry<BluetoothDevice, BluetoothPeripheralController>> entries = bluetoothControllers.entrySet();
            for (Map.Entry e : entries) {
                if (e.getValue().equals(controller)) {
                    return (BluetoothDevice) e.getKey();
                }
            }

            return null;
        }
    }

    /**
     * The lookup runs twice, and both times under the lock held here, so the device cannot change
     * between them. A controller already removed is skipped silently.
     */
    private void removePeripheralController(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral) {
        synchronized (bluetoothControllers) {
            if (getBluetoothDeviceFromController(peripheralController) != null) {
                if (bluetoothControllers.remove(getBluetoothDeviceFromController(peripheralController)) == null) {
                    log.d("Could not remove BluetoothController for " + peripheral.getPeripheralID());
                } else {
                    log.d("Removed BluetoothController for " + peripheral.getPeripheralID());
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkBluetoothPermissions() {

        // Below API 23, permissions are granted at install time, so no runtime check applies.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            //Check for permissions required for Bluetooth on Android API version 23 and above
            return (checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state reads as -1 and matches neither branch; STATE_ON restarts
                // scanning with the current peripheral set, if there is one.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    stopScan();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON && !peripherals.isEmpty()) {
                    startScanning();
                }
            }
        }
    };

    /********
     * BLUETOOTH PERIPHERAL CONTROLLER LISTENER
     ********/

    @Override
    public void onPeripheralDiscovered(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral) {
        // The proxy is told a background read is about to start for this peripheral.
        log.i("Peripheral " + peripheral.getPeripheralID() + " is ready to read in the background");
        proxy.notifyReadyToRead(peripheral);
    }

    @Override
    public boolean onSuccess(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, List<Record> records) {
        log.d("Received records from Peripheral " + peripheral.getPeripheralID());
        // Returning true lets the peripheral controller submit the records, provided no deprecated
        // listener refuses.
        proxy.notifyReadSuccess(records, peripheral);
        // Must run before removePeripheralController, because the device is found through the
        // controller's map entry.
        setLastTimeRead(peripheralController);
        removePeripheralController(peripheralController, peripheral);
        return true;
    }

    @Override
    public void onFail(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
        log.d("Reading failed for peripheral " + peripheral.getPeripheralID() + ": " + error.getMessage());
        // No cooldown is set on failure, so the device can be read again from its next scan
        // result.
        proxy.notifyReadFail(peripheral, error);
        removePeripheralController(peripheralController, peripheral);
    }

    /**
     * Clean up anything that would be leaking at this point.
     *
     */
    private void cleanup() {
        //Stop scanning before tearing everything down
        stopScan();

        // The map iterator tolerates removals during the loop, such as any a cancellation callback
        // makes on this thread; clear then drops whatever remains.
        synchronized (bluetoothControllers) {

            for (BluetoothPeripheralController controller : bluetoothControllers.values()) {
                controller.cancel();
            }

            bluetoothControllers.clear();
        }

        // Tasks already queued still run, but the isShutdown checks in the scan callback stop new
        // ones.
        scanExecutor.shutdown();

        // Paired with the registration in onCreate.
        unregisterReceiver(bluetoothBroadcastReceiver);
    }
}
