/*
 * Keeps one RxBleClient per application context, and builds a new manager and client when a
 * different application context arrives.
 */
package com.belnovel.mobile.ble;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

/**
 * Holds the RxBleClient shared by all controllers of the application context.
 */
class BluetoothManager {
    private static BluetoothManager instance;

    private final Context context;
    private final RxBleClient client;

    private BluetoothManager(Context context) {
        this.context = context;
        this.client = RxBleClient.create(context);
    }

    static synchronized BluetoothManager getInstance(Context context) {
        // Keying on the application context means the static instance never holds an Activity, and
        // all components of one app share a client.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new BluetoothManager(appContext);
        }
        return instance;
    }

    RxBleClient getClient() {
        return client;
    }
}
