/*
 * Holds an exercise record whose setters store values unchanged. SHealthDataParsers fills all
 * three fields from one exercise row through the no-argument constructor, so the peripheral fields
 * stay unset.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Samsung Health data. An exercise: duration (ms), distance (m) and calories (kcal).
 */
public class Fitness extends Record {
    private static final long serialVersionUID = 0L;

    /**
     * The parser reads this field as a float and keeps its shortest text, so 3600000 ms arrives as
     * 3600000.0.
     */
    @SerializedName("duration")
    private BigDecimal duration;
    @SerializedName("distance")
    private BigDecimal distance;
    @SerializedName("calories")
    private BigDecimal calories;

    public Fitness() {
    }

    public Fitness(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Fitness;
    }

    public BigDecimal getDuration() {
        return duration;
    }

    public void setDuration(BigDecimal duration) {
        this.duration = duration;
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
