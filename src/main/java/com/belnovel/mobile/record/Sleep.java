package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

/**
 * A sleep record (Samsung Health data).
 */
public class Sleep extends Record {
    private static final long serialVersionUID = 0L;

    public Sleep() {
    }

    public Sleep(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Sleep;
    }
}
