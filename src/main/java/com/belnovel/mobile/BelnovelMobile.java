package com.belnovel.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry point: initialize(context) once the app starts.
 */
public class BelnovelMobile {
    /** The peripheral catalogs of the optional modules; each registers its PeripheralBuilder. */
    private static final String[] CATALOGS = {
            "com.belnovel.mobile.ble.BluetoothPeripheral",
            "com.belnovel.mobile.ocr.OCRPeripheral"
    };

    private static BelnovelMobile instance;
    @SuppressLint("StaticFieldLeak")
    private static Context applicationContext;

    private final List<BelnovelMobileListener> listeners = new CopyOnWriteArrayList<BelnovelMobileListener>();
    private Context receiverContext;

    public static interface BelnovelMobileListener {
        void onInitialized();
    }

    public static synchronized BelnovelMobile getInstance() {
        if (instance == null) {
            instance = new BelnovelMobile();
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Holds the application context, registers the network receiver that sends the Session's
     * queue, loads the peripheral catalogs and tells the listeners.
     */
    public void initialize(Context context) {
        applicationContext = context.getApplicationContext();

        synchronized (this) {
            if (receiverContext != applicationContext) {
                receiverContext = applicationContext;
                applicationContext.registerReceiver(new NetworkStateReceiver(),
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        for (String catalog : CATALOGS) {
            try {
                Class.forName(catalog);
            } catch (ClassNotFoundException e) {
                // that module is not part of the app
            }
        }

        for (BelnovelMobileListener listener : listeners) {
            listener.onInitialized();
        }
    }

    public void addListener(BelnovelMobileListener listener) {
        listeners.add(listener);
    }
}
