/*
 * Holds an intake record in which each parser sets just one of calories, water or caffeine and
 * leaves the other two null. All three are Gson-mapped BigDecimals, stored as given.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Samsung Health data. An intake: calories (kcal), water (mL) or caffeine (mg).
 */
public class Nutrition extends Record {
    private static final long serialVersionUID = 0L;

    /**
     * The same key name is used in Fitness and Routine, so this record type tells the kinds of
     * calories apart.
     */
    @SerializedName("calories")
    private BigDecimal calories;
    @SerializedName("water")
    private BigDecimal water;
    @SerializedName("caffeine")
    private BigDecimal caffeine;

    public Nutrition() {
    }

    public Nutrition(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Nutrition;
    }

    public BigDecimal getCalories() {
        return calories;
    }

    public void setCalories(BigDecimal calories) {
        this.calories = calories;
    }

    public BigDecimal getWater() {
        return water;
    }

    public void setWater(BigDecimal water) {
        this.water = water;
    }

    public BigDecimal getCaffeine() {
        return caffeine;
    }

    public void setCaffeine(BigDecimal caffeine) {
        this.caffeine = caffeine;
    }
}
