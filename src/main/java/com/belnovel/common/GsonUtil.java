/*
 * Builds one Gson lazily and gives the same object to every caller. Its Date adapter writes each
 * java.util.Date as UTC text in DateHelper's pattern and parses such text back.
 */
package com.belnovel.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

/**
 * The SDK's one Gson: dates as UTC text (DateHelper's format).
 */
public class GsonUtil {
    private static Gson instance;

    /**
     * Synchronized so two threads asking at once cannot both see null and each build an instance.
     */
    public static synchronized Gson getInstance() {
        if (instance == null) {
            instance = new GsonBuilder().registerTypeAdapter(Date.class, new UTCDateAdapter()).create();
        }
        return instance;
    }

    private static class UTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            // A fresh formatter per call, so concurrent serialization never shares
            // SimpleDateFormat state.
            return new JsonPrimitive(DateHelper.generateUTCDateFormatter().format(date));
        }

        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            try {
                return DateHelper.generateUTCDateFormatter().parse(json.getAsString());
            } catch (ParseException e) {
                // Wrapped so Gson reports bad date text as its own parse failure instead of a
                // checked exception.
                throw new JsonParseException(e);
            }
        }
    }
}
