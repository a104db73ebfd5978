/*
 * Holds a sleep record with only a duration; its start is the record's timestamp.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Samsung Health data. A sleep: duration (ms).
 */
public class Sleep extends Record {
    private static final long serialVersionUID = 0L;

    /**
     * The parser takes end time minus start time as a whole long, so eight hours is 28800000 with
     * no fraction.
     */
    @SerializedName("duration")
    private BigDecimal duration;

    public Sleep() {
    }

    public Sleep(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Sleep;
    }

    public BigDecimal getDuration() {
        return duration;
    }

    public void setDuration(BigDecimal duration) {
        this.duration = duration;
    }
}
