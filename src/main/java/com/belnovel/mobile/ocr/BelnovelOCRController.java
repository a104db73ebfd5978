/*
 * Wraps an OCR peripheral and an optional glucose unit, builds the OCR fragment, and relays the
 * fragment's results to a weakly held listener. The static factories resolve the peripheral by id,
 * by OCR type or directly, and the constructor stores it with the unit array in static fields.
 * injectOCRFragment must run before restartOCR, because restartOCR uses the fragment it creates.
 * setListener may be called before or after injection, since the forwarding listener reads the
 * weak reference on every callback.
 */
package com.belnovel.mobile.ocr;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;

import java.lang.ref.WeakReference;

public final class BelnovelOCRController {


    private  static final String OCR_FRAGMENT_TAG = "ocrFragTagBelnovel";
    private static final boolean isDebug = false;
    /**
     * Static, so every construction replaces the peripheral and units for all controllers,
     * including ones whose fragment already exists.
     */
    private static OCRPeripheral mPeripheral;
    private static int[] units;
    private BelnovelOCRFragment mFragment = null;
    /**
     * Starts empty, so callbacks are dropped until setListener is called or once the listener is
     * collected.
     */
    private WeakReference<BelnovelOCRResultListener> wResultListener = new WeakReference<BelnovelOCRResultListener>(null);

    /**
     * Handed to the fragment instead of the caller's listener, so the fragment never holds the
     * caller strongly and a listener set later still receives results.
     */
    private final BelnovelOCRResultListener forwardingListener = new BelnovelOCRResultListener()
    {
        @Override
        public void didCompleteReading(Record record, Bitmap image, OCRPeripheral peripheral)
        {
            BelnovelOCRResultListener listener = wResultListener.get();
            if(listener!=null)
                listener.didCompleteReading( record,  image,  peripheral);
        }

        @Override
        public void didProcessResult(VitalSnapResult result)
        {
            BelnovelOCRResultListener listener = wResultListener.get();
            if(listener!=null)
                listener.didProcessResult( result);
        }

    };


    private BelnovelOCRController(OCRPeripheral peripheral, Unit.Glucose unit) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        
        mPeripheral = peripheral;

        if (unit == null) {
            units = null;
        } else {
            // One slot per native result line. All slots are -1 except the first, which holds the
            // unit's ordinal; for example, three lines and ordinal 1 give [1, -1, -1]. At least
            // one line is required, or units[0] throws.
            units = new int[Module7Interface.getMaxResultLines()];
            for (int i = 0; i < units.length; i++) {
                units[i] = -1;
            }
            units[0] = unit.ordinal();
        }
    }

    /**
     * Passing no unit leaves units null, which the fragment receives as is.
     */
    public static BelnovelOCRController  initWithPeripheralId(int peripheralID) {
        return initWithPeripheralId(peripheralID, null);
    }

    public static BelnovelOCRController  initWithPeripheralId(int peripheralID, Unit.Glucose unit) {
        OCRPeripheral peripheral = OCRPeripheral.getPeripheralForID(peripheralID);

        // Unknown ids and unknown types both throw IllegalArgumentException with the same message.
        if(peripheral==null)
            throw new IllegalArgumentException("Invalid OCR peripheral type");

        return initWithOCRPeripheral(peripheral, unit);
    }

    public static BelnovelOCRController  initWithOCRPeripheralType(int typeOfOCRPeripheral) {
        return initWithOCRPeripheralType(typeOfOCRPeripheral, null);
    }

    public static BelnovelOCRController  initWithOCRPeripheralType(int typeOfOCRPeripheral, Unit.Glucose unit) {
        OCRPeripheral peripheral = OCRPeripheral.getPeripheralForOCRPeripheralType(typeOfOCRPeripheral);

        if(peripheral==null)
            throw new IllegalArgumentException("Invalid OCR peripheral type");

        return initWithOCRPeripheral(peripheral, unit);
    }

    /**
     * A null peripheral throws NullPointerException here instead of reaching the constructor.
     */
    public static BelnovelOCRController  initWithOCRPeripheral(OCRPeripheral peripheral) {
        if(peripheral==null)
            throw new NullPointerException("The OCRPeripheral passed was null");

        return new BelnovelOCRController(peripheral, null);
    }

    public static BelnovelOCRController  initWithOCRPeripheral(OCRPeripheral peripheral, Unit.Glucose unit) {
        if(peripheral==null)
            throw new NullPointerException("The OCRPeripheral passed was null");

        return new BelnovelOCRController(peripheral, unit);
    }

    /**
     * Creates and configures the fragment and adds it under OCR_FRAGMENT_TAG; the caller must
     * commit the returned transaction.
     */
    public FragmentTransaction injectOCRFragment(FragmentTransaction fragTransaction, int viewID) {
        mFragment = BelnovelOCRFragmentFactory.getInstance();
        mFragment.setDebugMode(isDebug);
        mFragment.setPeripheral(mPeripheral, units);
        mFragment.setResultListener(forwardingListener);
        fragTransaction.add(viewID,mFragment, OCR_FRAGMENT_TAG);
        return fragTransaction;
    }

    public void setListener(BelnovelOCRResultListener listener)
    {
        wResultListener = new WeakReference<BelnovelOCRResultListener>(listener);
    }

    /**
     * Reapplies the current static peripheral and units before restarting, so a controller
     * constructed later changes what this fragment reads.
     */
    public void restartOCR()
    {
        mFragment.setPeripheral(mPeripheral, units);
        mFragment.restartOCR();
    }

    // for inner use only
    final Record getConvergedRecord() { return mFragment.getConvergedRecord(); }
}
