package com.belnovel.mobile.ble;

/**
 * Base for the FSM-driven controllers that read a peripheral: BLEController in READ mode.
 */
abstract class BLEReadingController extends BLEController {

    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }
}
