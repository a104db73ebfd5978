package com.belnovel.mobile.record;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Units of the record values. The ordinals of Glucose and Temperature are shared with the
 * native OCR engine, so the order of their constants is fixed.
 */
public class Unit {

    public enum Weight {
        Kilograms(BigDecimal.ONE),
        Pounds(new BigDecimal("0.45359237")),
        Stones(new BigDecimal("6.35029318"));

        private final BigDecimal kilograms;

        Weight(BigDecimal kilograms) {
            this.kilograms = kilograms;
        }

        /**
         * The value, given in this unit, in the unit to.
         */
        public BigDecimal convert(BigDecimal value, Weight to) {
            return value.multiply(kilograms).divide(to.kilograms, MathContext.DECIMAL64);
        }
    }

    public enum Glucose {
        /** mg/dL, the unit Diabetes records hold */
        MGDL(BigDecimal.ONE),
        /** mmol/L */
        MMOLL(new BigDecimal("18.016")),
        /** kg/L, the Bluetooth glucose profile's unit */
        KGL(new BigDecimal("100000")),
        /** mol/L, the Bluetooth glucose profile's unit */
        MOLL(new BigDecimal("18016"));

        private final BigDecimal milligramsPerDeciliter;

        Glucose(BigDecimal milligramsPerDeciliter) {
            this.milligramsPerDeciliter = milligramsPerDeciliter;
        }

        BigDecimal toMilligramsPerDeciliter(BigDecimal value) {
            return value.multiply(milligramsPerDeciliter);
        }
    }

    public enum Temperature {
        Celsius,
        Fahrenheit;

        BigDecimal toCelsius(BigDecimal value) {
            return this == Celsius ? value
                    : value.subtract(new BigDecimal(32)).multiply(new BigDecimal(5)).divide(new BigDecimal(9), MathContext.DECIMAL64);
        }
    }
}
