/*
 * Holds a daily activity record. Unlike other records, its timestamp comes from the step-count
 * row's day time, which its parser sets, rather than from a start time.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Samsung Health data. Daily steps, distance (m) and calories (kcal).
 */
public class Routine extends Record {
    private static final long serialVersionUID = 0L;

    /**
     * Read through a float's text, so 8000 steps arrive as 8000.0.
     */
    @SerializedName("steps")
    private BigDecimal steps;
    @SerializedName("distance")
    private BigDecimal distance;
    @SerializedName("calories")
    private BigDecimal calories;

    public Routine() {
    }

    public Routine(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Routine;
    }

    public BigDecimal getSteps() {
        return steps;
    }

    public void setSteps(BigDecimal steps) {
        this.steps = steps;
    }

    public BigDecimal getDistance() {
        return distance;
    }

    public void setDistance(BigDecimal distance) {
        this.distance = distance;
    }

    public BigDecimal getCalories() {
        return calories;
    }

    public void setCalories(BigDecimal calories) {
        this.calories = calories;
    }
}
