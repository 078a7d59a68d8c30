package com.ralronia.aegis.offline;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.media.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The state of a download of a video.
 */
public final class DownloadStatus {

    /** what is downloaded; its mediaId is the download's id */
    public final MediaInfo mediaInfo;
    /** the download's state, one of media3's Download.STATE_* values */
    public final int status;
    /** -1 while unknown */
    public final long totalSizeBytes;
    public final long bytesDownloaded;
    /** -1 while unknown */
    public final float downloadPercent;
    public final long lastModifiedTimestamp;
    /** why the download failed, one of media3's Download.FAILURE_REASON_* values */
    public final int reason;
    /** null unless the download failed; what made it fail when the download manager knows it */
    public String reasonDescription;
    /** where the download's files are; null when its data does not say */
    public final String localStorageFolder;

    private DownloadStatus(Download download, JSONObject data) {
        mediaInfo = new MediaInfo(MediaInfo.TYPE_OFFLINE, download.request.id, data.optString("title"),
                data.optString("description"), data.optString("thumbnail"));
        status = download.state;
        totalSizeBytes = download.contentLength;
        bytesDownloaded = download.getBytesDownloaded();
        downloadPercent = download.getPercentDownloaded();
        lastModifiedTimestamp = download.updateTimeMs;
        reason = download.failureReason;
        reasonDescription = download.state == Download.STATE_FAILED ? "Download failed" : null;
        localStorageFolder = data.has("localStorageFolder") ? data.optString("localStorageFolder") : null;
    }

    /**
     * The status of a download. Its request's data, a JSON object, gives the media's "title",
     * "description" and "thumbnail" and the "localStorageFolder".
     */
    public static DownloadStatus getDownloadStatus(Download download) {
        JSONObject data;
        try {
            data = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        return new DownloadStatus(download, data);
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
