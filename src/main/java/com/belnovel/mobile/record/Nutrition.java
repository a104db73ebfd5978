package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

/**
 * A nutrition record (Samsung Health data).
 */
public class Nutrition extends Record {
    private static final long serialVersionUID = 0L;

    public Nutrition() {
    }

    public Nutrition(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Nutrition;
    }
}
