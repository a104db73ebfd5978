/*
 * Holds a peripheral's JSON-mapped description (ID, type, model, manufacturer, image URL, disabled
 * flag) plus a connection type that only the constructors and copy set. There is also a static
 * lookup that delegates to PeripheralFactory. Java serialization goes through writeExternal and
 * readExternal and carries only the ID. A read-back instance therefore matches the original under
 * equals but has every other field at its default.
 */
package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Base class for peripherals. Peripherals are identified by their peripheral ID and
 * can be looked up by connection type through the PeripheralFactory.
 */
public abstract class Peripheral implements Serializable, Externalizable {
    private static final long serialVersionUID = 0L;

    public static enum ConnectionType {
        BT("BT", "Bluetooth"),
        SHEALTH("SHEALTH", "Samsung Health"),
        OCR("OCR", "OCR");

        private String name;
        private String longName;

        ConnectionType(String name, String longName) {
            this.name = name;
            this.longName = longName;
        }

        public String getName() {
            return name;
        }

        public String getLongName() {
            return longName;
        }
    }

    public static enum PeripheralType {
        /**
         * None is what getType substitutes for a null type, so getPeripheralType then gives
         * "UNKNOWN".
         */
        @SerializedName("") None("UNKNOWN"),
        @SerializedName("Thermometer") Thermometer("Thermometer"),
        @SerializedName("Blood Pressure Monitor") BloodPressure("Blood Pressure Monitor"),
        @SerializedName("Heart Rate Monitor") HeartRate("Heart Rate Monitor"),
        @SerializedName("Glucose Meter") GlucoseMeter("Glucose Meter"),
        @SerializedName("Weight Scale") WeightScale("Weight Scale"),
        @SerializedName("Pulse Oximeter") PulseOximeter("Pulse Oximeter");

        final String name;

        PeripheralType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    @SerializedName("ID")
    @Expose
    private int peripheralID;

    @SerializedName("Type")
    @Expose
    private PeripheralType peripheralType;

    @SerializedName("Model")
    @Expose
    private String model;

    @SerializedName("Manufacturer")
    @Expose
    private String manufacturer;

    @SerializedName("PeripheralImageURL")
    @Expose
    private String imageUrl;

    @SerializedName("Disabled")
    @Expose
    private boolean disabled;

    /**
     * Has no Gson annotations and is not externalized, so it comes only from a constructor or from
     * copy.
     */
    private ConnectionType connectionType;

    /**
     * Leaves connectionType null; externalizable deserialization builds objects through a public
     * no-argument constructor like this one before calling readExternal.
     */
    public Peripheral() {
        connectionType = null;
    }

    public Peripheral(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Returns null without consulting the factory unless id is positive and connectionType
     * non-empty, e.g. ("BT", 0) gives null. Otherwise the factory decides, and it also returns
     * null for a type with no registered builder.
     */
    public static Peripheral getPeripheralForConnectionTypeAndId(String connectionType, int id) {
        Peripheral peripheral = null;
        if (id > 0 && connectionType != null && !connectionType.isEmpty()) {
            peripheral = PeripheralFactory.getPeripheral(connectionType, id);
        }

        return peripheral;
    }

    /**
     * Copies every field, connection type included, so a subclass can take over a fully populated
     * peripheral.
     */
    protected void copy(Peripheral toCopy) {
        this.peripheralID = toCopy.peripheralID;
        this.peripheralType = toCopy.peripheralType;
        this.model = toCopy.model;
        this.manufacturer = toCopy.manufacturer;
        this.imageUrl = toCopy.imageUrl;
        this.disabled = toCopy.disabled;

        this.connectionType = toCopy.connectionType;
    }

    public int getPeripheralID() {
        return peripheralID;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Plain string concatenation, so a missing part prints as "null", e.g. a null manufacturer
     * with model "X1" gives "null X1".
     */
    public String getName() {
        return manufacturer + " " + model;
    }
    
    public String getModel() {
    	return model;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Never sees a null type, because getType maps null to None.
     */
    public String getPeripheralType() {
        return getType().getName();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public PeripheralType getType() {
        return peripheralType == null ? PeripheralType.None : peripheralType;
    }

    /**
     * Only the ID is written; type, model, manufacturer, image URL, disabled flag and connection
     * type are not.
     */
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(peripheralID);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        this.peripheralID = objectInput.readInt();
    }

    /**
     * Equality, and so the hash code, rests on the ID alone. Peripherals of different subclasses or
     * connection types with the same ID compare equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null && o instanceof Peripheral) {
            Peripheral other = (Peripheral) o;
            if (other.peripheralID == this.peripheralID) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return peripheralID;
    }

}
