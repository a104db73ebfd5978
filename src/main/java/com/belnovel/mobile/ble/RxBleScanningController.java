package com.belnovel.mobile.ble;

/**
 * Base class for the RxAndroidBle controllers that pair with a peripheral; no records are kept.
 *
 * @see RxBleController
 */
abstract class RxBleScanningController extends RxBleController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.SCAN;
    }
}
