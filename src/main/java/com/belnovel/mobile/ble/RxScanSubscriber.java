/*
 * Turns a Bluetooth LE scan into an RxJava Observable of ScanResult. Each subscription builds a
 * ScanCallback that forwards single and batched results to the subscriber and reports scan
 * failures as RxBleScanException. It then registers an unsubscribe action that stops the scan, and
 * only after that starts scanning. The scan is narrowed to the peripheral's broadcasting service
 * UUID when one is set.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Internal implementation of an OnSubscribe.
 */
class RxScanSubscriber implements Observable.OnSubscribe<ScanResult> {
    /**
     * Scanner used by both startScan and stopScan; the stop must go to the same instance that
     * started the scan.
     */
    private BluetoothLeScannerCompat scanner;
    /**
     * Holds the callback created by the latest call(); stopScan hands it back so the scanner knows
     * which scan to end.
     */
    private ScanCallback scanCallback;
    private final BluetoothPeripheral peripheral;
    private ScanSettings scanSettings;

    RxScanSubscriber(final BluetoothLeScannerCompat scanner, final BluetoothPeripheral peripheral, final ScanSettings scanSettings) {
        super();
        this.scanner = scanner;
        this.peripheral = peripheral;
        this.scanSettings = scanSettings;
    }

    /**
     * Runs once per subscription and returns as soon as the scan is started; results then reach
     * the subscriber only through the callback.
     */
    @Override
    public void call(final Subscriber<? super ScanResult> subscriber) {
        // A subscriber that is already gone gets nothing, and no scan is started for it.
        if (subscriber.isUnsubscribed()) {
            return;
        }

        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onNext(subscriber, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched delivery is flattened, so the subscriber sees one onNext per result,
                // just as with single results.
                for (ScanResult r: results) {
                    onNext(subscriber, r);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The scanner's error code is kept both in the message and as a field of the
                // exception, so callers can branch on it.
                subscriber.onError(new RxBleScanException("Error code : " + errorCode, errorCode));
            }
        };

        // Tying stopScan to unsubscription means that ending the subscription also ends the scan.
        subscriber.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                try {
                    stopScan();
                }
                catch (Exception e) {
                    // A failing stop is reported only while the subscriber is still subscribed;
                    // otherwise it is dropped.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }));

        // Started last, after the callback and the stop action exist, so neither a result nor an
        // unsubscribe can find them unset.
        scanner.startScan(createFilters(peripheral), scanSettings, scanCallback);
    }

    /**
     * Guards each emission, so results that arrive after unsubscribing but before the scanner has
     * stopped are dropped.
     */
    private void onNext(Subscriber<? super ScanResult> subscriber, ScanResult r) {
        if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(r);
        }
    }

    /**
     * Returns either an empty list or a single service UUID filter. An empty list adds no service
     * filter to the scan.
     */
    private List<ScanFilter> createFilters(final BluetoothPeripheral peripheral) {
        List<ScanFilter> scanFilters = new ArrayList<>();

        if (peripheral.getBroadcastingServiceUUID() == null) {
            return scanFilters;
        }

        ParcelUuid uuid;
        // A value of four characters is treated as a 16-bit code and expanded through
        // CompatBluetoothUuid. Any other value must be a full UUID string that
        // ParcelUuid.fromString accepts.
        if (peripheral.getBroadcastingServiceUUID().length() == 4) {
            uuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(peripheral.getBroadcastingServiceUUID());
        } else {
            uuid = ParcelUuid.fromString(peripheral.getBroadcastingServiceUUID());
        }

        scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());

        return scanFilters;
    }

    /**
     * Synchronized on this instance so that two stop attempts never call the scanner at the same
     * time.
     */
    private void stopScan() {
        synchronized (this) {
            scanner.stopScan(scanCallback);
        }
    }
}
