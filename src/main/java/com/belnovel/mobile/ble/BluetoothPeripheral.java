package com.belnovel.mobile.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.PackageAccess;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Represents any peripheral which utilizes BLE for communication
 */
public class BluetoothPeripheral extends Peripheral {

    /**
     * Listener that gets peripherals anytime the BelnovelMobile singleton is initialized
     */
    private static BelnovelMobile.BelnovelMobileListener initListener = new BelnovelMobile.BelnovelMobileListener() {
        @Override
        public void onInitialized() {
            // Runs on every initialization and replaces the cached list with a fresh load.
            loadPeripherals();
        }
    };

    //cache the peripherals
    private static transient List<BluetoothPeripheral> peripherals;

    static {
        // Registers the listener once, when this class is first loaded. Touching the class
        // therefore calls BelnovelMobile.getInstance().
        BelnovelMobile.getInstance().addListener(initListener);
    }


    public enum BluetoothPeripheralOption {

        /**
         * No options
         */
        BluetoothPeripheralOptionNone(0),

        /**
         * The peripheral connects only after a measurement has been taken.
         */
        BluetoothPeripheralOptionConnectsAfterMeasurement(1);

        private int option;

        //constructor
        BluetoothPeripheralOption(int optionValue) {
            this.option = optionValue;
        }

        public int getValue() {
            return option;
        }

    }

    /**
     * The SerializedName values must match the keys in json/bluetooth.json.
     */
    @Expose
    @SerializedName(value = "BroadcastingName")
    private String broadcastingName;

    @Expose
    @SerializedName(value = "BroadcastingServiceID")
    private String broadcastingServiceUUID;

    @Expose
    @SerializedName(value = "ReadingServiceID")
    private String readingServiceUUID;

    @Expose
    @SerializedName(value = "CharacteristicID")
    private String characteristicUUID;

    @Expose
    @SerializedName(value = "RequiresPairing")
    private Boolean requiresPairing;

    @Expose
    @SerializedName(value = "Options")
    private Integer options;

    @Expose
    @SerializedName(value = "ConnectionTimeout")
    private Integer connectionTimeoutInterval;

    @Expose
    @SerializedName(value = "ReadingTimeout")
    private Integer readingTimeoutInterval;

    @Expose
    @SerializedName(value = "LibVersion")
    private String version;

    @Expose
    @SerializedName(value = "PairingInstruction")
    private String pairingInstruction;

    @Expose
    @SerializedName(value = "Instruction")
    private String instruction;

    @Expose
    @SerializedName(value = "ReadingInstruction")
    private String readingInstruction;

    /**
     * Not set from a named JSON key. getRegexPattern builds it lazily from broadcastingName and
     * caches it.
     */
    @Expose
    private Pattern regexPattern;

    /**
     * Gson builds through the no-arg constructor, so this default stays when the JSON has no
     * pinString.
     */
    @Expose
    private String pinString = "000000";

    /**
     * Constructs a default Peripheral of connection type BT
     */
    public BluetoothPeripheral() {
        super(ConnectionType.BT);
    }

    /**
     * Gets the complete list of supported peripherals the BelnovelMobile library knows about.
     *
     * @return A copy of the internal peripherals list.
     */
    public static List<BluetoothPeripheral> getSupportedPeripherals() {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        // Loads lazily, and reloads after a failed or empty earlier load.
        if (peripherals == null || peripherals.isEmpty()) {
            loadPeripherals();
        }

        // Shallow copy: callers can reorder the list, but the peripheral objects are the cached
        // ones. setPinString on one of them is therefore visible to later lookups.
        return new ArrayList<>(peripherals);
    }

    /**
     * Loads all peripherals from the bluetooth.json asset file
     */
    private static void loadPeripherals() {
        try {
            // Assigned before reading, so a failed open leaves an empty, non-null cache.
            peripherals = new ArrayList<>();
            InputStream peripheralStream = BelnovelMobile.getApplicationContext().getAssets().open("json/bluetooth.json");
            JsonReader reader = GsonUtil.getInstance().newJsonReader(new InputStreamReader(peripheralStream));

            BluetoothPeripheral[] list = GsonUtil.getInstance().fromJson(reader, BluetoothPeripheral[].class);
            reader.close();
            for (BluetoothPeripheral p : list) {
                // Disabled entries are dropped here, so getPeripheralForID returns null for their
                // IDs.
                if (!p.isDisabled()) {
                    peripherals.add(p);
                }
            }
            // Reached only when parsing succeeded. It re-registers the builder on every reload.
            PeripheralFactory.addPeripheralBuilder(ConnectionType.BT.getName(), new BLEPeripheralBuilder());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a peripheral for a particular peripheralID. If no peripheral is found, null will be returned.
     *
     * @param id The simple peripheralID to check for.
     */
    public static BluetoothPeripheral getPeripheralForID(int id) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        BluetoothPeripheral selectedPeripheral = null;
        List<BluetoothPeripheral> peripherals = getSupportedPeripherals();
        for (BluetoothPeripheral p : peripherals) {
            // The first match wins if the catalog holds duplicate IDs.
            if (p.getPeripheralID() == id) {
                selectedPeripheral = p;
                break;
            }
        }
        return selectedPeripheral;
    }

    public static List<BluetoothPeripheral> getPeripheralsForType(PeripheralType peripheralType) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        List<BluetoothPeripheral> selectedPeripherals = new ArrayList<>();
        List<BluetoothPeripheral> peripherals = getSupportedPeripherals();

        for (BluetoothPeripheral p : peripherals) {
            if (p.getType() == peripheralType) {
                selectedPeripherals.add(p);
            }
        }
        return selectedPeripherals;
    }

    @Override
    protected void copy(Peripheral copy) {
        super.copy(copy);
        // Throws ClassCastException for a non-Bluetooth peripheral. regexPattern is copied too, so
        // an already compiled pattern is shared.
        BluetoothPeripheral toCopy = (BluetoothPeripheral) copy;
        this.broadcastingName = toCopy.broadcastingName;
        this.broadcastingServiceUUID = toCopy.broadcastingServiceUUID;
        this.readingServiceUUID = toCopy.readingServiceUUID;
        this.characteristicUUID = toCopy.characteristicUUID;
        this.requiresPairing = toCopy.requiresPairing;
        this.options = toCopy.options;
        this.connectionTimeoutInterval = toCopy.connectionTimeoutInterval;
        this.readingTimeoutInterval = toCopy.readingTimeoutInterval;
        this.version = toCopy.version;
        this.pairingInstruction = toCopy.pairingInstruction;
        this.instruction = toCopy.instruction;
        this.readingInstruction = toCopy.readingInstruction;
        this.regexPattern = toCopy.regexPattern;
        this.pinString = toCopy.pinString;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);
        // Only base fields are read from the stream. The rest are refilled from the catalog, so
        // this ID must still be present and enabled.
        this.copy(BluetoothPeripheral.getPeripheralForID(this.getPeripheralID()));
    }

    @Override
    public boolean equals(Object obj) {
        // Bluetooth fields are not compared, so two instances with the same base fields are equal.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof BluetoothPeripheral)) {
            return false;
        }
        //all properties are based off of id, anyway
        return true;
    }

    /**
     * @return the broadcastingName
     */
    public String getBroadcastingName() {
        return broadcastingName;
    }

    /**
     * @return the broadcastingServiceUUID
     */
    public String getBroadcastingServiceUUID() {
        return broadcastingServiceUUID;
    }

    /**
     * @return the broadcasting service as a UUID, expanding 16-bit codes
     */
    public UUID getBroadcastingService() {

        // A 4-character value is treated as a 16-bit code and expanded. Any other value must be a
        // full UUID string, or UUID.fromString throws IllegalArgumentException.
        return (broadcastingServiceUUID.length() == 4) ? CompatBluetoothUuid.getParcelUUIDfrom16BitCode(broadcastingServiceUUID).getUuid() : UUID.fromString(broadcastingServiceUUID);
    }

    /**
     * @return the readingServiceUUID
     */
    public String getReadingServiceUUID() {
        return readingServiceUUID;
    }

    /**
     * @return the reading service as a UUID, expanding 16-bit codes
     */
    public UUID getReadingService() {
        return (readingServiceUUID.length() == 4) ? CompatBluetoothUuid.getParcelUUIDfrom16BitCode(readingServiceUUID).getUuid() : UUID.fromString(readingServiceUUID);
    }

    /**
     * @return the characteristicUUID
     */
    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    /**
     * @return the characteristic as a UUID, expanding 16-bit codes
     */
    public UUID getCharacteristic() {
        return (characteristicUUID.length() == 4) ? CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid() : UUID.fromString(characteristicUUID);
    }

    /**
     * @return the requiresPairing
     */
    public Boolean requiresPairing() {
        return requiresPairing;
    }

    /**
     * @return the pairingInstruction
     */
    public String getPairingInstruction() {
        return pairingInstruction;
    }

    /**
     * @return the instruction
     */
    public String getInstruction() {
        return instruction;
    }

    /**
     * @return the readingInstruction
     */
    public String getReadingInstruction() {
        return readingInstruction;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the options
     */
    public Integer getOptions() {
        return options;
    }

    /**
     * @return the connectionTimeoutInterval
     */
    public Integer getConnectionTimeoutInterval() {
        return connectionTimeoutInterval;
    }

    /**
     * @return the readingTimeoutInterval
     */
    public Integer getReadingTimeoutInterval() {
        return readingTimeoutInterval;
    }

    Pattern getRegexPattern() {
        // broadcastingName is compiled as a regular expression, so metacharacters in it are
        // interpreted. Matching ignores case, including Unicode case.
        if (regexPattern == null)
            if (broadcastingName != null)
                regexPattern = Pattern.compile(broadcastingName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            else
                regexPattern = Pattern.compile("");
        return regexPattern;
    }

    public boolean matchesRegexPattern(String advertisedPeripheralName) {
        // find() matches anywhere within the advertised name, not the whole name. A null name
        // throws.
        return getRegexPattern().matcher(advertisedPeripheralName).find();
    }

    String getPinString() {
        return pinString;
    }

    public void setPinString(String pinString) {
        this.pinString = pinString;
    }

    /**
     * Gets session data for this peripheral for a given MAC or device address
     *
     * @param deviceAddress MAC address or other valid device address
     */
    public ConcurrentHashMap<String, Object> getSessionData(String deviceAddress) {
        // It returns null when no data exists for this address, and a null deviceAddress throws
        // from ConcurrentHashMap.get.
        return Session.getInstance().getDataForBluetoothPeripheralID(this.getPeripheralID()).get(deviceAddress);
    }

    /**
     * Inserts or replaces data in the session for this peripheral for a given MAC or device address
     *
     * @param deviceAddress     MAC address or other valid device address
     * @param bluetoothSessionData Data to store
     */
    public void setSessionData(String deviceAddress, ConcurrentHashMap<String, Object> bluetoothSessionData) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> existingBluetoothSessionData = Session.getInstance().getDataForBluetoothPeripheralID(this.getPeripheralID());
        // ConcurrentHashMap rejects null keys and values, so both arguments must be non-null.
        existingBluetoothSessionData.put(deviceAddress, bluetoothSessionData);
        // Written back through Session so the update goes through its setter rather than only
        // mutating the map.
        Session.getInstance().setDataForBluetoothPeripheral(this.getPeripheralID(), existingBluetoothSessionData);
    }
}
