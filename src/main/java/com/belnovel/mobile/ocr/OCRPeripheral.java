/*
 * Keeps the catalog of supported OCR peripherals, parsed with Gson from a bundled JSON asset with
 * disabled entries left out. The static initializer registers a listener, so the catalog is
 * rebuilt each time BelnovelMobile reports initialization. It is also loaded lazily on first
 * lookup. Each load registers OCRPeripheralBuilder with PeripheralFactory under the OCR connection
 * type. Lookups scan a copy of the catalog. readExternal restores the base fields from the stream
 * and refills the OCR fields from the catalog entry with the same id.
 */
package com.belnovel.mobile.ocr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;
import com.belnovel.mobile.BelnovelMobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.List;

public class OCRPeripheral extends Peripheral {

    private static final String OCR_PERIPHERAL_IMAGE_ASSET_FOLDER =
            "images/Overlays.xcassets/";
    private static final String OCR_PERIPHERAL_IMAGE_PERIPHERAL_SUBFOLDER_SUFFIX =
            ".imageset/";
    private static final String PNG_FILE_SUFFIX = ".png";

    @Expose
    @SerializedName("OCRPeripheralType")
    private int ocrPeripheralType;

    @Expose
    @SerializedName("ResultRecordPropMapping")
    private String[] resultMap;

    @Expose
    @SerializedName("OverlayName")
    private String overlayImageName;

    @Expose
    @SerializedName("ScaleFactor")
    private float overlayScaleFactor;

    /**
     * Null until the first load. A load that fails partway leaves a partial or empty list, and
     * getSupportedPeripherals does not retry because the list is no longer null.
     */
    private static transient List<OCRPeripheral> peripherals = null;
    private static BelnovelMobile.BelnovelMobileListener initListener = new BelnovelMobile.BelnovelMobileListener()
    {
        @Override
        public void onInitialized()
        {
            // Rebuilds the catalog each time BelnovelMobile reports initialization.
            loadPeripherals();
        }
    };

    static {
        // Runs on the first use of this class, before any lookup can trigger a load.
        BelnovelMobile.getInstance().addListener(initListener);
    }

    public OCRPeripheral() {
        super(Peripheral.ConnectionType.OCR);
    }

    public static List<OCRPeripheral> getSupportedPeripherals() {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);

        if (peripherals == null) {

            loadPeripherals();
        }

        // A new list each call, so callers cannot change the catalog's membership, although the
        // peripheral objects are shared.
        return new ArrayList<OCRPeripheral>(peripherals);
    }

    private static void loadPeripherals() {

        try {

            // Replaced before reading, so a reload discards the previous catalog even if parsing
            // then fails.
            peripherals = new ArrayList<OCRPeripheral>();

            final InputStream stream = BelnovelMobile.getApplicationContext().getAssets().open("json/ocrdevices.json");
            JsonReader reader = GsonUtil.getInstance().newJsonReader(new InputStreamReader(stream));
            final OCRPeripheral[] list = GsonUtil.getInstance().fromJson(reader, OCRPeripheral[].class);
            reader.close();
            for (OCRPeripheral p : list) {

                if (!p.isDisabled())
                    peripherals.add(p);
            }

            // Skipped when parsing throws, so the builder is registered only after a successful
            // load.
            PeripheralFactory.addPeripheralBuilder(ConnectionType.OCR.getName(), new OCRPeripheralBuilder());
        } catch (Exception e) {

            // Every load failure is only printed; the lookups then see whatever the list holds.
            e.printStackTrace();
        }
    }

    /**
     * Returns the first catalog entry with a matching id, or null when none matches.
     */
    public static OCRPeripheral getPeripheralForID(int id) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);

        List<OCRPeripheral> peripherals = getSupportedPeripherals();
        for (OCRPeripheral p : peripherals) {

            if (p.getPeripheralID() == id)
                return p;
        }

        return null;
    }

    public static OCRPeripheral getPeripheralForOCRPeripheralType(int ocrPeripheralType) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);

        List<OCRPeripheral> peripherals = getSupportedPeripherals();
        for (OCRPeripheral p : peripherals) {

            if (p.getOcrPeripheralType() == ocrPeripheralType)
                return p;
        }

        return null;
    }

    public static List<OCRPeripheral> getPeripheralsForType(PeripheralType peripheralType) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);

        List<OCRPeripheral> peripherals = getSupportedPeripherals();
        List<OCRPeripheral> ret = new ArrayList<OCRPeripheral>();
        for (OCRPeripheral p : peripherals) {

            if (p.getType() == peripheralType)
                ret.add(p);
        }

        return ret;
    }

    /**
     * Copies references only, so both objects share the same resultMap array.
     */
    protected void copy(Peripheral copy) {
        super.copy(copy);
        OCRPeripheral toCopy = (OCRPeripheral) copy;
        this.ocrPeripheralType = toCopy.ocrPeripheralType;
        this.overlayImageName = toCopy.overlayImageName;
        this.overlayScaleFactor = toCopy.overlayScaleFactor;
        this.resultMap = toCopy.resultMap;
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
    {
        super.readExternal(objectInput);
        // Only what super.readExternal restores comes from the stream; the OCR fields are copied
        // from the catalog, and stay unset when the id is no longer in it.
        OCRPeripheral inCatalog = getPeripheralForID(getPeripheralID());
        if (inCatalog != null)
            copy(inCatalog);
    }

    /**
     * An OCRPeripheral is never equal to a base Peripheral, even when super.equals matches.
     */
    public boolean equals(Object o) { return super.equals(o) && (o instanceof OCRPeripheral); }

    public int getOcrPeripheralType() {
        return ocrPeripheralType;
    }

    public String[] getRecordMap() { return resultMap;}

    protected String getOverlayImageName()
    {
        return overlayImageName;
    }

    public float getOverlayScaleFactor() { return overlayScaleFactor;}

    /**
     * For an overlay name "Meter", the result is
     * "images/Overlays.xcassets/Meter.imageset/Meter.png". A null name appears as the text "null".
     */
    public String getOverlayImagePath() {
        return OCR_PERIPHERAL_IMAGE_ASSET_FOLDER +
                getOverlayImageName() + OCR_PERIPHERAL_IMAGE_PERIPHERAL_SUBFOLDER_SUFFIX +
                getOverlayImageName() + PNG_FILE_SUFFIX;
    }
}
