package com.belnovel.common;

import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Reads typed values back out of intent extras.
 */
public class IntentHelper {

    /**
     * An array of T from a serialized array or collection; null for anything else.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] parseSerializable(Serializable serializable, Class<T> itemClass, Class<T[]> arrayClass) {
        T[] result = null;
        if (arrayClass.isInstance(serializable)) {
            result = (T[]) serializable;
        } else if (serializable instanceof Object[]) {
            Object[] array = (Object[]) serializable;
            result = Arrays.copyOf(array, array.length, arrayClass);
        } else if (serializable instanceof Collection) {
            Collection<?> collection = (Collection<?>) serializable;
            result = Arrays.copyOf(collection.toArray(), collection.size(), arrayClass);
        }
        return result;
    }

    /**
     * The serializable extra under key when it is a c; else null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseSerializable(Intent intent, String key, Class<T> c) {
        Serializable value = intent.getSerializableExtra(key);
        return c.isInstance(value) ? (T) value : null;
    }

    /**
     * The parcelable array extra under key as a T[] (it arrives as a Parcelable[]); null if absent.
     */
    public static <T extends Parcelable> T[] parseParcelable(Intent intent, String key, Class<T> c, Class<T[]> arrayClass) {
        Parcelable[] values = intent.getParcelableArrayExtra(key);
        return values == null ? null : Arrays.copyOf(values, values.length, arrayClass);
    }
}
