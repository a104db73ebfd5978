package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

/**
 * A fitness record (Samsung Health data).
 */
public class Fitness extends Record {
    private static final long serialVersionUID = 0L;

    public Fitness() {
    }

    public Fitness(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Fitness;
    }
}
