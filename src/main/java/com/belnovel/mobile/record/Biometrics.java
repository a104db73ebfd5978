/*
 * Holds one vitals record as BigDecimals that Gson maps under the snake_case keys in their
 * SerializedName annotations. Temperature is the only value with a setter that converts units;
 * every other setter stores its number unchanged. A reading can fill just part of the record: the
 * parsers in SHealthDataParsers each set one to four fields and leave the rest null.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Temperature (Celsius), blood pressure (mmHg), heart rates (bpm) and SpO2 (%).
 */
public class Biometrics extends Record {
    /**
     * Fixed at 0, so Java serialization accepts streams written before compatible field changes.
     */
    private static final long serialVersionUID = 0L;

    @SerializedName("temperature")
    private BigDecimal temperature;
    @SerializedName("systolic")
    private BigDecimal systolic;
    @SerializedName("diastolic")
    private BigDecimal diastolic;
    @SerializedName("mean_arterial_pressure")
    private BigDecimal meanArterialPressure;
    /**
     * SHealthDataParsers fills this from the pulse of a blood-pressure row, from a heart-rate row
     * and from an oxygen-saturation row, so it is not limited to resting readings.
     */
    @SerializedName("resting_heartrate")
    private BigDecimal restingHeartrate;
    @SerializedName("max_heart_rate")
    private BigDecimal maxHeartRate;
    @SerializedName("min_heart_rate")
    private BigDecimal minHeartRate;
    @SerializedName("median_heart_rate")
    private BigDecimal medianHeartRate;
    @SerializedName("spo2")
    private BigDecimal spo2;

    /**
     * Gson builds records through this constructor, and so does SHealthDataParsers; with it the
     * peripheral ID stays 0 and the connection type null.
     */
    public Biometrics() {
    }

    /**
     * Record.newRecordFromPeripheral picks this class for thermometer, blood pressure, heart rate
     * and pulse oximeter peripherals.
     */
    public Biometrics(Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Biometrics;
    }

    public BigDecimal getTemperature() {
        return temperature;
    }

    public void setTemperature(BigDecimal temperature) {
        this.temperature = temperature;
    }

    /**
     * Null stays null. Fahrenheit goes through (F - 32) * 5 / 9 at 16 significant digits, so 98.6
     * becomes 37; a Celsius value is stored unchanged.
     */
    public void setTemperatureWithUnit(BigDecimal temperature, Unit.Temperature unit) {
        this.temperature = temperature == null ? null : unit.toCelsius(temperature);
    }

    public BigDecimal getSystolic() {
        return systolic;
    }

    public void setSystolic(BigDecimal systolic) {
        this.systolic = systolic;
    }

    public BigDecimal getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(BigDecimal diastolic) {
        this.diastolic = diastolic;
    }

    public BigDecimal getMeanArterialPressure() {
        return meanArterialPressure;
    }

    public void setMeanArterialPressure(BigDecimal meanArterialPressure) {
        this.meanArterialPressure = meanArterialPressure;
    }

    public BigDecimal getRestingHeartrate() {
        return restingHeartrate;
    }

    public void setRestingHeartrate(BigDecimal restingHeartrate) {
        this.restingHeartrate = restingHeartrate;
    }

    public BigDecimal getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(BigDecimal maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public BigDecimal getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(BigDecimal minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public BigDecimal getMedianHeartRate() {
        return medianHeartRate;
    }

    public void setMedianHeartRate(BigDecimal medianHeartRate) {
        this.medianHeartRate = medianHeartRate;
    }

    public BigDecimal getSpo2() {
        return spo2;
    }

    public void setSpo2(BigDecimal spo2) {
        this.spo2 = spo2;
    }
}
