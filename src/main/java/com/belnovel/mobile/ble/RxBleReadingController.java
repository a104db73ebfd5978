package com.belnovel.mobile.ble;

/**
 * Base class for the RxAndroidBle controllers that read a record from a peripheral.
 *
 * @see RxBleController
 */
abstract class RxBleReadingController extends RxBleController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }
}
