/*
 * Holds a glucose record: the level in mg/dL and three enum tags for meal timing, an event and the
 * range state, all mapped by Gson. Gson writes the enums by their constant names, so renaming a
 * constant changes the JSON.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * A blood glucose reading in mg/dL.
 */
public class Diabetes extends Record {
    private static final long serialVersionUID = 0L;

    /**
     * NONE is a value that is sent as such, unlike a null field, which leaves the key out of the
     * record.
     */
    public enum MealRelationship {NONE, BEFORE, AFTER, FASTING, RANDOM}

    public enum Event {NONE, EXERCISE, MEDICATION}

    public enum OutOfRange {IN_RANGE, HIGH, LOW}

    @SerializedName("blood_glucose")
    private BigDecimal bloodGlucose;
    @SerializedName("event")
    private Event event;
    @SerializedName("meal_relationship")
    private MealRelationship mealRelationship;
    @SerializedName("out_of_range")
    private OutOfRange outOfRange;

    public Diabetes() {
    }

    /**
     * Record.newRecordFromPeripheral picks this class for glucose meters.
     */
    public Diabetes(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Diabetes;
    }

    public BigDecimal getBloodGlucose() {
        return bloodGlucose;
    }

    public void setBloodGlucose(BigDecimal bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    /**
     * Multiplies by the unit's mg/dL factor with no rounding. For example, 5.5 mmol/L times 18.016
     * gives 99.0880, and the scale grows with the factor's digits.
     */
    public void setBloodGlucoseWithUnit(BigDecimal bloodGlucose, Unit.Glucose unit) {
        this.bloodGlucose = bloodGlucose == null ? null : unit.toMilligramsPerDeciliter(bloodGlucose);
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public MealRelationship getMealRelationship() {
        return mealRelationship;
    }

    public void setMealRelationship(MealRelationship mealRelationship) {
        this.mealRelationship = mealRelationship;
    }

    public OutOfRange getOutOfRange() {
        return outOfRange;
    }

    public void setOutOfRange(OutOfRange outOfRange) {
        this.outOfRange = outOfRange;
    }
}
