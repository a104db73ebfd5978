/*
 * Runs one Bluetooth pair or read operation at a time for a peripheral and turns the outcome into
 * callbacks for two kinds of listener: the current one and a deprecated one. performOperation
 * builds a BluetoothController for the requested mode through the factory and registers this
 * object as a foreground controller unless the listener is the background service. It then starts
 * the operation, and the inner listener relays the BluetoothController's found, success and fail
 * events to whichever listeners are still alive. When a read succeeds, the current listener's
 * onSuccess return value decides whether the records are submitted to the session.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.support.annotation.NonNull;

import com.belnovel.common.Log;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.List;

public class BluetoothPeripheralController {

    Log log = new Log(true);

    BluetoothController bluetoothController;

    /**
     * Held weakly so this controller never keeps a listener alive. It starts as an empty
     * reference, so get() returns null until a listener is set, and each dispatch skips a listener
     * that is absent or has been collected.
     */
    private WeakReference<BluetoothPeripheralControllerListener> wrListener = new WeakReference<>(null);
    /**
     * Deprecated listener, stored independently of wrListener, so both can receive the same
     * events.
     */
    private WeakReference<DeprecatedBluetoothPeripheralControllerListener> deprecatedListener = new WeakReference<>(null);

    // Primary Constructor
    public BluetoothPeripheralController() {
        super();
    }

    @Deprecated // Used only for Backwards Compatibility
    public BluetoothPeripheralController(DeprecatedBluetoothPeripheralControllerListener listener) {
        super();
        setPeripheralControllerListener(listener);
    }

    /**
     * Only asks the adapter to enable when it is off or turning off, so calling it while on or
     * turning on does nothing. Needs BelnovelMobile to hold an application context.
     */
    public static void enableBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) BelnovelMobile.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        int bluetoothState = bluetoothAdapter.getState();
        if (bluetoothState == BluetoothAdapter.STATE_OFF || bluetoothState ==  BluetoothAdapter.STATE_TURNING_OFF) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * The listener is replaced before the in-progress check, so a call rejected because another
     * operation is running still redirects the events of the running operation to this listener.
     */
    public boolean pairPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {
        setPeripheralControllerListener(listener);
        return performOperation(BluetoothController.ControllerMode.SCAN, peripheral);
    }

    public boolean readFromPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {
        setPeripheralControllerListener(listener);
        return performOperation(BluetoothController.ControllerMode.READ, peripheral);
    }

    /**
     * Keeps whatever listeners were set earlier, including one from the deprecated constructor.
     */
    @Deprecated
    public boolean pairPeripheral(BluetoothPeripheral peripheral) { return performOperation(BluetoothController.ControllerMode.SCAN, peripheral); }


    @Deprecated
    public boolean readFromPeripheral(BluetoothPeripheral peripheral) {
        return performOperation(BluetoothController.ControllerMode.READ, peripheral);
    }

    /**
     * Does nothing before the first operation; afterwards it is forwarded to the last controller,
     * even if that one has already finished.
     */
    public void cancel() {
        if (bluetoothController != null) {
            bluetoothController.cancelOperation();
        }
    }

    /**
     * The controller field is kept after an operation ends, so its state, not its presence,
     * decides; only INACTIVE allows a new operation.
     */
    public boolean operationInProgress() {
        return (bluetoothController != null && bluetoothController.getState() != BluetoothController.ControllerState.INACTIVE);
    }

    void setPeripheralControllerListener(BluetoothPeripheralControllerListener listener) { wrListener = new WeakReference<>(listener);  }

    @Deprecated
    public void setPeripheralControllerListener(DeprecatedBluetoothPeripheralControllerListener listener) { deprecatedListener = new WeakReference<>(listener); }

    /**
     * Returns false when an operation is already running or the mode has no controller. The
     * foreground registration and the inner listener are set before the operation starts, so an
     * early success or failure finds both in place.
     */
    boolean performOperation(BluetoothController.ControllerMode operation, @NonNull BluetoothPeripheral peripheral) {
        boolean success = false;
        if (!operationInProgress()) {
            bluetoothController = bluetoothControllerForOperation(operation, peripheral);
            if (bluetoothController != null) {
                registerForegroundController();
                bluetoothController.setBluetoothControllerListener(listener);
                bluetoothController.performOperationForPeripheral(peripheral);
                success = true;
            }
        }
        return success;
    }

    /**
     * Only SCAN and READ have factories; any other mode returns null, which makes performOperation
     * report false.
     */
    BluetoothController bluetoothControllerForOperation(BluetoothController.ControllerMode operation, BluetoothPeripheral peripheral) {
        BluetoothController controller = null;
        switch (operation) {
            case SCAN:
                controller = BluetoothControllerFactory.makeScanningController(peripheral);
                break;
            case READ:
                controller = BluetoothControllerFactory.makeReadingController(peripheral);
                break;
            default:
                break;
        }
        return controller;
    }

    private boolean isReading(BluetoothController bluetoothController) {
        return bluetoothController.operation() == BluetoothController.ControllerMode.READ;
    }

    void registerForegroundController() {
        BluetoothPeripheralControllerListener listener = wrListener.get();
        //If the listener is not the service, register the controller locally so it is not used in the background
        if (listener == null || !(listener instanceof BluetoothService))
            PassiveBluetoothManager.getInstance().registerForegroundBluetoothController(this);
    }

    void unregisterForegroundController()
    {
        //If the operation started without the service as listener, the controller is registered locally. Remove the controller.
        //A call rejected meanwhile may have replaced the listener, so the registration itself decides.
        if (PassiveBluetoothManager.getInstance().getForegroundBluetoothControllers().contains(this))
            PassiveBluetoothManager.getInstance().unregisterForegroundBluetoothController(this);
    }

    /**
     * Bridges BluetoothController events to the peripheral listeners; it is the only
     * BluetoothControllerListener that performOperation installs.
     */
    final private BluetoothControllerListener listener = new BluetoothControllerListener() {

        // The current listener hears "discovered" in both modes, while the deprecated listener is
        // told either that it is ready to read or that pairing is in progress, depending on the
        // controller's mode.
        @Override
        public void onPeripheralFound(BluetoothController bluetoothController, BluetoothDevice bluetoothDevice) {
            BluetoothPeripheralControllerListener listener = wrListener.get();
            DeprecatedBluetoothPeripheralControllerListener dListener = deprecatedListener.get();
            if (listener != null) {
                listener.onPeripheralDiscovered(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral);
            }
            if (dListener != null) {
                if (isReading(bluetoothController)) {
                    dListener.isReadyToReadFromPeripheral(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral);
                } else {
                    dListener.isPairing(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral);
                }
            }
        }

        // In READ mode the current listener's onSuccess is not called here but inside
        // shouldSubmitRecords, where its return value gates submission. In SCAN mode it is called
        // directly and its return value is ignored.
        @Override
        public void onSuccess(BluetoothController bluetoothController, List<Record> records) {
            unregisterForegroundController();
            BluetoothPeripheralControllerListener listener = wrListener.get();
            if (isReading(bluetoothController))
            {
                if (shouldSubmitRecords(bluetoothController, records)) {
                    Session.getInstance().submitRecords(records);
                }
            } else {
                DeprecatedBluetoothPeripheralControllerListener dListener = deprecatedListener.get();
                if (listener != null) {
                    listener.onSuccess(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral, records);
                }
                if (dListener != null) {
                    dListener.didPairPeripheral(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral);
                }
            }
        }

        // The current listener receives every error as is; only the deprecated reading path tells
        // Cancelled apart from other errors.
        @Override
        public void onFail(BluetoothController bluetoothController, BluetoothError error) {
            unregisterForegroundController();
            BluetoothPeripheralControllerListener listener = wrListener.get();
            if (listener != null) {
                listener.onFail(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral, error);
            }
            DeprecatedBluetoothPeripheralControllerListener dListener = deprecatedListener.get();
            if (dListener != null) {
                if (isReading(bluetoothController)) {
                    if (error == BluetoothError.Cancelled) {
                        dListener.didCancelReadingForPeripheral(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral);
                    }
                    else {
                        dListener.readingFailedForPeripheral(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral, error);
                    }
                } else {
                    dListener.didNotPairPeripheral(BluetoothPeripheralController.this, bluetoothController.bluetoothPeripheral, error);
                }
            }
        }
    };

    /**
     * Short-circuits. If the current listener returns false, the deprecated listener is never
     * asked. A missing listener counts as consent, so with the listener returning true and no
     * deprecated listener, records are submitted.
     */
    boolean shouldSubmitRecords(BluetoothController bluetoothController, List<Record> records)
    {
        BluetoothPeripheralControllerListener listener = wrListener.get();
        DeprecatedBluetoothPeripheralControllerListener dListener = deprecatedListener.get();

        return (listener == null || listener.onSuccess(this, bluetoothController.bluetoothPeripheral, records)) && (dListener == null || dListener.shouldSubmitReadingsFromPeripheral(this, bluetoothController.bluetoothPeripheral, records));
    }

    /**
     * Each error carries a string resource id, and getMessage resolves it through the shared
     * application context, so it needs that context to be set.
     */
    public enum BluetoothError {
        CommunicationFailure(R.string.CommunicationFailure),
        ConnectionFailure(R.string.ConnectionFailure),
        PairingFailure(R.string.PairingFailure),
        BluetoothTurnedOff(R.string.BluetoothTurnedOff),
        InvalidPermissions(R.string.InvalidPermissions),
        NoReading(R.string.NoReading),
        NoUser(R.string.NoUser),
        ConnectionTimeout(R.string.ConnectionTimeout),
        ReadingTimeout(R.string.ReadingTimeout),
        Cancelled(R.string.error_code_cancelled);

        int resId;

        BluetoothError(int resId) {
            this.resId = resId;
        }

        public String getMessage() { return BelnovelMobile.getApplicationContext().getString(resId); }
    }
}
