/*
 * Holds a weight record whose weight is kept in kilograms. setWeightWithUnit converts other units
 * first, while height and BMI are stored as given with no unit.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Weight in kilograms, height and BMI.
 */
public class Weight extends Record {
    private static final long serialVersionUID = 0L;

    @SerializedName("weight")
    private BigDecimal weight;
    @SerializedName("height")
    private BigDecimal height;
    @SerializedName("bmi")
    private BigDecimal bmi;

    public Weight() {
    }

    /**
     * Record.newRecordFromPeripheral picks this class for weight scales.
     */
    public Weight(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Weight;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /**
     * Null stays null. Otherwise the value is multiplied by the unit's kilogram factor and divided
     * by 1 at 16 significant digits, so 150 pounds becomes 68.0388555.
     */
    public void setWeightWithUnit(BigDecimal weight, Unit.Weight unit) {
        this.weight = weight == null ? null : unit.convert(weight, Unit.Weight.Kilograms);
    }

    public BigDecimal getHeight() {
        return height;
    }

    public void setHeight(BigDecimal height) {
        this.height = height;
    }

    public BigDecimal getBmi() {
        return bmi;
    }

    public void setBmi(BigDecimal bmi) {
        this.bmi = bmi;
    }
}
