package com.ralronia.aegis.core.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.download.DownloadMetadata;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.playback.PlaybackUtil;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Loads what playback of a video starts from: its meta, fetched from the meta server with the
 * init params as the server takes them ({@link PlaybackUtil#encodeInitParams}), or, for a
 * downloaded video, kept with its download.
 */
public final class ManifestLoader {

    /** Where the meta comes from and how the video is played. */
    public static final class Options {
        private final boolean serverMeta;
        private final boolean offline;
        private final boolean onlineLicense;
        private final String mediaItemId;

        public Options(boolean serverMeta, boolean offline, boolean onlineLicense, String mediaItemId) {
            this.serverMeta = serverMeta;
            this.offline = offline;
            this.onlineLicense = onlineLicense;
            this.mediaItemId = mediaItemId;
        }

        /** The meta is the server's: its manifest URL and captions are used. */
        public boolean usesServerMeta() {
            return serverMeta;
        }

        /** The video plays from a download on the device. */
        public boolean isOffline() {
            return offline;
        }

        /** The licence is requested from the licence server rather than restored from the device. */
        public boolean usesOnlineLicense() {
            return onlineLicense;
        }

        /** The id of the media item played. */
        public String getMediaItemId() {
            return mediaItemId;
        }
    }

    /** The loaded meta and everything else a playback is prepared from. */
    public static final class ManifestInfo {
        /** The meta, as the meta server sent it. */
        public final String manifestData;
        public final Options options;
        public final VdoInitParams params;
        /** An offline download's own data (JSON): its manifest path "ext_manf" and key set "ext_k". */
        public final String metadata;
        /** The media3 download of an offline video, or null. */
        public final Download download;
        /** The id of this playback of the video, sent with its licence requests. */
        public final String playerViewId;
        /** The cloud project of the device integrity check, or null. */
        public final String integrityCloudId;

        public ManifestInfo(String manifestData, Options options, VdoInitParams params, String metadata,
                            Download download, String playerViewId, String integrityCloudId) {
            this.manifestData = manifestData;
            this.options = options;
            this.params = params;
            this.metadata = metadata;
            this.download = download;
            this.playerViewId = playerViewId;
            this.integrityCloudId = integrityCloudId;
        }
    }

    /** Hears the outcome of a load. */
    public interface Listener {
        void onLoaded(ManifestInfo info);

        void onFailed(PlaybackError error);
    }

    private static final String TAG = "ManifestLoader";

    private final Context context;
    private MetaFetcher metaFetcher;
    private volatile boolean cancelled;

    public ManifestLoader(Context context) {
        this.context = context;
    }

    /**
     * Fetches the meta of the video the init params name, for online playback; init params
     * without a token name a downloaded video (by its media id), which plays offline.
     */
    public void load(VdoInitParams params, String playerViewId, Listener listener) {
        if (params.token == null) {
            loadOffline(params, playerViewId, listener);
            return;
        }
        String url = BuildConfig.BASE_URL_META + "/api/meta/p/" + PlaybackUtil.encodeInitParams(params);
        String videoId = params.mediaId != null ? params.mediaId : PlaybackUtil.decodeVideoId(params.playbackInfo);
        metaFetcher = new MetaFetcher(context);
        metaFetcher.fetch(url, params.languageCode, params, new MetaFetcher.MetaCallback() {
            @Override
            public void onMetaReceived(Object tag, int finalResponseCode, String response, long downloadTimeSpent,
                                       String metaUrl, String locale) {
                listener.onLoaded(new ManifestInfo(response, new Options(true, false, true, videoId), params,
                        null, null, playerViewId, null));
            }

            @Override
            public void onMetaNotReceived(Object tag, int finalResponseCode, String meta, Throwable error,
                                          String metaUrl, String locale) {
                listener.onFailed(toPlaybackError(finalResponseCode, meta, error, metaUrl));
            }

            @Override
            public void onMetaUrlFailed(Object tag, int statusCode, String url, boolean isCronetEnable, String stackTrace) {
                CoreUtils.logError(TAG, "meta url " + statusCode + " failed: " + url + "\n" + stackTrace);
            }
        });
    }

    /**
     * The meta and data kept with the completed download of the media id; without one the load
     * fails with 5161.
     */
    private void loadOffline(VdoInitParams params, String playerViewId, Listener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Download download = VdoDownloadManager.getInstance(context).getDownload(params.mediaId);
            handler.post(() -> {
                if (cancelled) return;
                if (download == null || download.state != Download.STATE_COMPLETED) {
                    listener.onFailed(new PlaybackError(5161, ErrorMessages.getMessage(5161),
                            new PlaybackErrorInfo("offline", -1, null, "no completed download of " + params.mediaId)));
                    return;
                }
                DownloadMetadata metadata = DownloadMetadata.fromDownload(download, context);
                listener.onLoaded(new ManifestInfo(metadata != null ? metadata.getValue("meta") : null,
                        new Options(false, true, false, params.mediaId), params,
                        new String(download.request.data, StandardCharsets.UTF_8), download, playerViewId, null));
            });
        }, "VdoOfflineLoad").start();
    }

    /** Drops the load in progress: its listener hears nothing more. */
    public void cancel() {
        cancelled = true;
        if (metaFetcher != null) {
            metaFetcher.cancel();
        }
    }

    /**
     * The error of a meta request that failed. A 4xx gives 5135 for a 404 and 5127 otherwise,
     * unless the body carries a code; any 5xx gives 5128; without an HTTP status, an IOException
     * gives 5129 and anything else 5126. The body's message, or else the code's own, is the
     * message.
     */
    static PlaybackError toPlaybackError(int responseCode, String body, Throwable error, String url) {
        int code;
        String message = null;
        if (responseCode >= 400 && responseCode < 500) {
            Pair<Integer, String> details = CoreUtils.parseErrorResponse(body);
            code = details.first != null ? details.first : responseCode == 404 ? 5135 : 5127;
            message = details.second;
        } else if (responseCode >= 500 && responseCode < 600) {
            code = 5128;
        } else if (error instanceof IOException) {
            code = 5129;
        } else {
            code = 5126;
        }
        if (message == null || message.isEmpty()) {
            message = ErrorMessages.getMessage(code);
        }
        String type = error != null ? error.getClass().getSimpleName() : "meta";
        return new PlaybackError(code, message,
                new PlaybackErrorInfo(type, responseCode, url, error != null ? error.getMessage() : null, null, body));
    }
}
