package com.belnovel.mobile;

import com.belnovel.mobile.record.Media;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a media upload: the media item it now keeps.
 */
public class MediaServerResponse extends ServerResponse {
    @SerializedName("media")
    Media media;

    public Media getMedia() {
        return media;
    }
}
