/*
 * Decodes a scale's weight from advertisement data instead of a connection. writeRecord parses the
 * scan record and picks the manufacturer-specific block for the configured id.
 * weightKgReadingFromData then un-XORs two bytes, decodes their nibbles as digits and converts the
 * value from the reported unit to kilograms. The first non-zero weight is cached in weightKg, so
 * later advertisements return that same value.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

class ScaleAdvertisedReadingController extends AdvertisedReadingController {

    /**
     * Per-model constants: the manufacturer id to look up, the XOR mask, the three unit codes
     * compared against bits 1 and 2 of byte 6, and the expected value of bit 0 of byte 6.
     */
    public static class ScaleConfig {
        int manufacturerId = 0;
        int xorValue = 0;
        int kilogramsCase = 0;
        int poundsCase = 0;
        int stonesCase = 0;
        int settledBitValue = 0;

        ScaleConfig(int manufacturerId, int xorValue, int kilogramsCase, int poundsCase, int stonesCase, int settledBitValue) {
            this.manufacturerId = manufacturerId;
            this.xorValue = xorValue;
            this.kilogramsCase = kilogramsCase;
            this.poundsCase = poundsCase;
            this.stonesCase = stonesCase;
            this.settledBitValue = settledBitValue;
        }
    }

    /**
     * Zero means no weight has been decoded yet. Once the field is non-zero, decoding stops and
     * the cached value is returned.
     */
    BigDecimal weightKg = BigDecimal.ZERO;
    final ScaleConfig config;

    ScaleAdvertisedReadingController(final ScaleConfig config) {
        this.config = config;
    }
    @Override
    Record writeRecord(byte[] scanRecord) {

        Weight weight = null;

        CompatScanRecord data = CompatScanRecord.parseFromBytes(scanRecord);
        // Byte indices 6 to 8 are read, hence the minimum length of 9.
        if (data != null && data.getManufacturerSpecificData() != null && data.getManufacturerSpecificData().get(this.config.manufacturerId) != null && data.getManufacturerSpecificData().get(this.config.manufacturerId).length >= 9) {
            BigDecimal calculatedWeight = weightKgReadingFromData(data.getManufacturerSpecificData().get(this.config.manufacturerId));
            // intValue truncates, so a weight under 1 kg (for example 0.6) produces no record, and
            // null is returned.
            if (calculatedWeight.intValue() != 0) {
                weight = new Weight(this.bluetoothPeripheral);
                weight.setWeight(calculatedWeight);
            }
        }

        return weight;
    }

    protected BigDecimal weightKgReadingFromData(byte[] weightData) {
        // Decodes only while no weight is cached and bit 0 of byte 6 equals settledBitValue. In
        // every other case the cached value is returned unchanged.
        if (weightKg.compareTo(BigDecimal.ZERO) == 0 &&
                (weightData[6] & 0x01) == this.config.settledBitValue) {

            //xor the last two bytes with the current xor constant
            weightData[7] ^= this.config.xorValue;
            // The XOR is applied to the array in place.
            weightData[8] ^= this.config.xorValue;

            // Each nibble is one decimal digit. For example, 0x12 and 0x34 give 1*1000 + 2*100 =
            // 1200 and 3*10 + 4 = 34, so the sum is 1234.
            double rawWeight1 = ((weightData[7] & 0xF0) >> 4) * 1000 + (weightData[7] & 0x0F) * 100;
            double rawWeight2 = ((weightData[8] & 0xF0) >> 4) * 10 + (weightData[8] & 0x0F);

            // Masks bits 1 and 2, so unitsValue is 0, 2, 4 or 6.
            int unitsValue = weightData[6] & 0x06;

            if (unitsValue == this.config.kilogramsCase) {
                // Continuing the example, 1234 becomes 123.4 kg.
                weightKg = new BigDecimal(rawWeight1 + rawWeight2).movePointLeft(1);
            } else if (unitsValue == this.config.poundsCase) {
                weightKg = new BigDecimal(rawWeight1 + rawWeight2).movePointLeft(1);
                weightKg = Unit.Weight.Pounds.convert(weightKg, Unit.Weight.Kilograms);
            } else if (unitsValue == this.config.stonesCase) {
                // Traced with the same bytes: 1200/100 + 34/14 is about 14.43, before conversion
                // to kilograms.
                weightKg = new BigDecimal(rawWeight1 / 100 + rawWeight2 / 14);
                weightKg = Unit.Weight.Stones.convert(weightKg, Unit.Weight.Kilograms);
            }

            if (weightKg != null) {
                // If no unit code matched, weightKg is still zero here, so the next advertisement
                // is decoded again.
                weightKg = weightKg.setScale(1, BigDecimal.ROUND_HALF_UP);
            } else {
                weightKg = new BigDecimal(0);
            }
        }
        return weightKg;
    }

}
