package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

/**
 * A routine record (Samsung Health data).
 */
public class Routine extends Record {
    private static final long serialVersionUID = 0L;

    public Routine() {
    }

    public Routine(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Routine;
    }
}
