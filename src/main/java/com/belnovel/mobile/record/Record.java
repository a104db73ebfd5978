/*
 * Base of every reading type, holding the fields all types share: server record ID, activity ID,
 * time, media and the peripheral reference, all mapped by Gson. Each subclass names its type
 * through getRecordType. That RecordType constant also carries the API type name and the class and
 * array class to deserialize into. newRecordFromPeripheral picks a subclass for a device type, and
 * the constructor keeps only the peripheral's ID and connection-type name, which getPeripheral
 * resolves back.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * One reading, as the Belnovel API holds it. The peripheral it came from is kept as its
 * connection type and ID.
 */
public abstract class Record implements Serializable {
    private static final long serialVersionUID = 0L;

    public enum RecordType {
        /**
         * For None, getRecordClass and getRecordArrayClass return null, so callers need a check
         * before using them.
         */
        None("", null, null),
        Biometrics("biometrics", com.belnovel.mobile.record.Biometrics.class, com.belnovel.mobile.record.Biometrics[].class),
        Diabetes("diabetes", com.belnovel.mobile.record.Diabetes.class, com.belnovel.mobile.record.Diabetes[].class),
        Weight("weight", com.belnovel.mobile.record.Weight.class, com.belnovel.mobile.record.Weight[].class),
        Routine("routine", com.belnovel.mobile.record.Routine.class, com.belnovel.mobile.record.Routine[].class),
        Nutrition("nutrition", com.belnovel.mobile.record.Nutrition.class, com.belnovel.mobile.record.Nutrition[].class),
        Fitness("fitness", com.belnovel.mobile.record.Fitness.class, com.belnovel.mobile.record.Fitness[].class),
        Sleep("sleep", com.belnovel.mobile.record.Sleep.class, com.belnovel.mobile.record.Sleep[].class);

        private final String typeName;
        private final Class<? extends Record> recordClass;
        /**
         * The array class lets a JSON list of one type be read into a typed array in one step.
         */
        private final Class<? extends Record[]> recordArrayClass;

        RecordType(String typeName, Class<? extends Record> recordClass, Class<? extends Record[]> recordArrayClass) {
            this.typeName = typeName;
            this.recordClass = recordClass;
            this.recordArrayClass = recordArrayClass;
        }

        public String getTypeName() {
            return typeName;
        }

        public Class<? extends Record> getRecordClass() {
            return recordClass;
        }

        public Class<? extends Record[]> getRecordArrayClass() {
            return recordArrayClass;
        }
    }

    @SerializedName("record_id")
    private String recordID = "";

    @SerializedName("activity_id")
    private String activityID = UUID.randomUUID().toString();

    @SerializedName("timestamp")
    private Date timestamp = new Date();

    @SerializedName("media")
    private Media[] media;

    @SerializedName("peripheral_id")
    private int peripheralID;

    @SerializedName("connection_type")
    private String connectionType;

    protected Record() {
    }

    protected Record(Peripheral peripheral) {
        // A null peripheral leaves the ID at 0 and the connection type null, as the no-argument
        // constructor does.
        if (peripheral != null) {
            peripheralID = peripheral.getPeripheralID();
            if (peripheral.getConnectionType() != null) {
                connectionType = peripheral.getConnectionType().getName();
            }
        }
    }

    /**
     * The record class that holds a reading of this peripheral's type; null for an unknown type.
     */
    public static Record newRecordFromPeripheral(Peripheral peripheral) {
        // The peripheral must not be null, since its type is read at once. A null type also fails
        // here, because a switch on a null enum throws.
        switch (peripheral.getType()) {
            case GlucoseMeter:
                return new Diabetes(peripheral);
            case WeightScale:
                return new Weight(peripheral);
            case Thermometer:
            case BloodPressure:
            case HeartRate:
            case PulseOximeter:
                return new Biometrics(peripheral);
            // Other device types have no record class here, so callers must handle null.
            default:
                return null;
        }
    }

    public abstract RecordType getRecordType();

    /**
     * The peripheral the reading came from, looked up by its connection type and ID.
     */
    public Peripheral getPeripheral() {
        // Looked up on every call rather than stored, because only the connection-type name and
        // the ID are kept.
        return Peripheral.getPeripheralForConnectionTypeAndId(connectionType, peripheralID);
    }

    public String getRecordID() {
        return recordID;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Media[] getMedia() {
        return media;
    }

    public void setMedia(Media[] media) {
        this.media = media;
    }
}
