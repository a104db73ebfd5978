package com.belnovel.mobile;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * The server's answer to one request (or one of its errors): HTTP status code, message, errors
 * and the activity ID of the record it concerns.
 */
public class ServerResponse {
    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    /** The server may send its errors as text or as JSON; either is kept as text. */
    @SerializedName("errors")
    @JsonAdapter(ErrorsAdapter.class)
    private String errors;

    @SerializedName("activity_id")
    private String activityID;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    static class ErrorsAdapter implements JsonDeserializer<String> {
        @Override
        public String deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return json.isJsonPrimitive() ? json.getAsString() : json.toString();
        }
    }
}
