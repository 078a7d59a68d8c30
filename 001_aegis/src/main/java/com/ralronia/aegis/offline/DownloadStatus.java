package com.ralronia.aegis.offline;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.meta.MetaParseException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The state of a download of a video.
 */
public final class DownloadStatus {

    /** The video downloaded (type {@link MediaInfo#TYPE_OFFLINE}), with the title of its meta. */
    public MediaInfo mediaInfo;
    /** media3's state of the download: one of Download.STATE_QUEUED ... STATE_RESTARTING */
    public int status;
    /** Download.FAILURE_REASON_UNKNOWN for a failed download, the stop reason for a stopped one, else 0 */
    public int reason;
    /** what made the download fail, when known; empty otherwise */
    public String reasonDescription = "";
    /** -1 while not known */
    public long totalSizeBytes;
    public long bytesDownloaded;
    /** -1 while not known */
    public int downloadPercent;
    /** when the download last changed, in ms since the epoch */
    public long lastModifiedTimestamp;
    /** the folder of the download's own files (its manifest copy and captions) */
    public String localStorageFolder;

    private DownloadStatus() {
    }

    /** The status of a media3 download, with the meta and folder its request's data keeps. */
    public static DownloadStatus getDownloadStatus(Download download) {
        DownloadStatus s = new DownloadStatus();
        JSONObject data = new JSONObject();
        try {
            data = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // a request without data keeps no meta or folder
        }
        String title = null, description = null, thumbnail = null;
        try {
            MetaParser meta = new MetaParser(data.optString("meta", null));
            title = meta.getTitle();
            description = meta.getDescription();
            thumbnail = meta.getThumbnail();
        } catch (MetaParseException e) {
            // no meta: the media is known by its id only
        }
        s.mediaInfo = new MediaInfo(MediaInfo.TYPE_OFFLINE, download.request.id, title, description, thumbnail);
        s.status = download.state;
        s.reason = download.state == Download.STATE_FAILED ? download.failureReason
                : download.state == Download.STATE_STOPPED ? download.stopReason : 0;
        // media3 knows a segmented download's size only once it is complete
        s.totalSizeBytes = download.state == Download.STATE_COMPLETED ? download.getBytesDownloaded() : download.contentLength;
        s.bytesDownloaded = download.getBytesDownloaded();
        s.downloadPercent = (int) download.getPercentDownloaded();
        s.lastModifiedTimestamp = download.updateTimeMs;
        String manifest = data.optString("ext_manf");
        s.localStorageFolder = manifest.isEmpty() ? null : new File(manifest).getParent();
        return s;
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
