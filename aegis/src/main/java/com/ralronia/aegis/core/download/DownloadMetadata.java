package com.ralronia.aegis.core.download;

import android.content.Context;

import androidx.media3.exoplayer.offline.Download;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The values kept with a download: its request's data, a JSON object of named values (as
 * DownloadStatus reads "scrubbingPreviewUrl" from it).
 */
public final class DownloadMetadata {

    private final JSONObject values;

    private DownloadMetadata(JSONObject values) {
        this.values = values;
    }

    /** Null when the download keeps no values. */
    public static DownloadMetadata fromDownload(Download download, Context context) {
        byte[] data = download.request.data;
        if (data.length == 0) {
            return null;
        }
        try {
            return new DownloadMetadata(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Null when there is no value under key. */
    public String getValue(String key) {
        return values.has(key) ? values.optString(key) : null;
    }
}
