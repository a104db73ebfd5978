package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Sets up the delay needed for the first descriptor description.
 */
class RocheAccuChekReadingController extends BLEGlucoseReadingController
{
    /** The delay needed for the first step notification descriptor step */
    private static final long FIRST_DESCRIPTOR_DELAY = 700;


    /* (non-Javadoc)
     * 
     * @see com.belnovel.mobile.ble.BLEGlucoseReadingController#setupFSM() */
    @Override
    protected void setupFSM()
    {
        // The base setup must run first, because the named state is created there.
        super.setupFSM();
        // Actions then run on the main looper, where a state's delay before its action applies.
        mFSM.setHandler(mHandler);

        // The state name must match a state defined by the base controller exactly.
        mFSM.getState("stateRequestNotifyMeasurementContext").setDelayBeforeAction(FIRST_DESCRIPTOR_DELAY);
    }

	/* (non-Javadoc)
	 * 
	 * @see com.belnovel.mobile.ble.RxBleReadingController#prepareScan() */
	@Override
    Observable<RxBleScanResult> prepareScan()
    {
        return super.createScanObservable()
            .take(1) // Only the first scan result is needed
            .map(new Func1<RxBleScanResult, RxBleScanResult>()
            {
                /**
                 * If bonded to a Roche, we use that instance instead of the found instance.
                 */
                @Override
                public RxBleScanResult call(final RxBleScanResult scanResult)
                {
                    final RxBleDevice bondedDevice = getFromBondedList();
                    return new RxBleScanResult(bondedDevice != null ? bondedDevice : scanResult.getBleDevice(), scanResult.getRssi(), scanResult.getScanRecord());
                }
            })
            .doOnNext(new Action1<RxBleScanResult>()
            {
                @Override
                public void call(final RxBleScanResult rxBleScanResult)
                {
                    // onPeripheralFound receives the substituted device, not the one the scan
                    // found.
                    onPeripheralFound(rxBleScanResult.getBleDevice(), rxBleScanResult.getScanRecord());
                }
            })
            .timeout(getConnectionTimeoutInterval(), TimeUnit.SECONDS);
    }
}
