package com.ralronia.aegis.offline;

import androidx.media3.exoplayer.offline.Download;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The state of a download of a video.
 */
public final class DownloadStatus {

    private DownloadStatus() {
    }

    /**
     * The scrubbing preview (the thumbnails shown while seeking) kept with a download: the
     * "scrubbingPreviewUrl" of the request's JSON data, or "" when it has none.
     */
    public static String getOfflineScrubbingPreviewUrl(Download download) {
        byte[] data = download.request.data;
        if (data.length == 0) {
            return "";
        }
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("scrubbingPreviewUrl", "");
        } catch (JSONException e) {
            return "";
        }
    }
}
