package com.belnovel.mobile.record;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A media item (an image of a reading) that the server keeps for a record.
 */
public class Media implements Serializable {
    private static final long serialVersionUID = 0L;

    @SerializedName("id")
    private String id;

    @SerializedName("url")
    private String url;
}
