package com.ralronia.aegis.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.StreamKey;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.Downloader;
import androidx.media3.exoplayer.offline.DownloaderFactory;

import com.ralronia.aegis.core.datasource.CronetHolder;
import com.ralronia.aegis.core.datasource.FallbackDataSource;
import com.ralronia.aegis.core.download.CacheDirectories;
import com.ralronia.aegis.core.download.DownloadMetadata;
import com.ralronia.aegis.core.drm.DashPlayback;
import com.ralronia.aegis.core.drm.DrmCallback;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.security.widevine.DrmLevel;
import com.ralronia.aegis.core.session.DownloadSessionManager;
import com.ralronia.aegis.core.store.OfflineMediaStore;
import com.ralronia.aegis.core.usage.ApiUsageLogger;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads videos for offline playback, follows their downloads and removes them.
 * <p>
 * A download is a media3 download of the video's DASH manifest and the chosen tracks into the
 * downloads' cache ({@link CacheDirectories#getDownloadCache}), under the video's media id. Its request's data (read by
 * {@link DownloadMetadata}, {@link DownloadStatus} and {@link CacheDirectories#getOfflineCaptions})
 * keeps the meta ("meta", with its "title", "description" and "thumbnail"), the media's folder
 * ("localStorageFolder"), the credentials its analytics session opens with
 * ("dss.lictokenparams": playbackInfo and token), the path of the manifest copy ("ext_manf"), the
 * Base64 key set of the video's offline licence ("ext_k", empty until the download gets it) and the
 * captions, which are saved with the manifest copy in the media's folder of
 * {@link OfflineMediaStore}. Each change of a download is reported to its analytics session
 * (DownloadSessionManager).
 */
public final class VdoDownloadManager {

    private static final String TAG = "VdoDownloadManager";

    private static VdoDownloadManager instance;

    private final Context appContext;
    private final OfflineMediaStore store;
    private final DownloadManager downloadManager;
    private final Handler handler;
    /** The requests enqueued since the process started, by media id, for their analytics sessions. */
    private final Map<String, DownloadRequest> requests = new ConcurrentHashMap<>();

    private VdoDownloadManager(Context context) {
        appContext = context;
        store = OfflineMediaStore.getInstance(context);
        DownloaderFactory dashFactory = new DefaultDownloaderFactory(CacheDirectories.getDownloadDataSourceFactory(context));
        downloadManager = new DownloadManager(context, new DefaultDownloadIndex(new StandaloneDatabaseProvider(context)),
                request -> new OfflineDownloader(request, dashFactory.createDownloader(request)));
        // media3 calls back and takes calls on the looper it was made on (the main one off a looper thread)
        handler = new Handler(downloadManager.getApplicationLooper());
        downloadManager.addListener(listener);
        downloadManager.resumeDownloads();
    }

    public static synchronized VdoDownloadManager getInstance(Context context) {
        ApiUsageLogger.getInstance(context).recordUsage();
        if (instance == null) {
            instance = new VdoDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Downloads the tracks the request chose, with the video's captions. The options' track
     * groups are the adaptation sets of the manifest's first period, in order.
     *
     * @throws NullPointerException when the options' meta has no DASH manifest
     */
    public void enqueue(DownloadRequest downloadRequest) {
        ApiUsageLogger.getInstance(appContext).recordUsage();
        DownloadOptions options = downloadRequest.downloadSelections.downloadOptions;
        MetaParser meta = new MetaParser(options.meta);
        File dir = store.getMediaDir(options.mediaId);
        List<StreamKey> streamKeys = new ArrayList<>();
        List<Track[]> groups = meta.getTrackGroups();
        int index = 0;
        for (int g = 0; groups != null && g < groups.size(); g++) {
            for (int t = 0; t < groups.get(g).length; t++, index++) {
                for (int selected : downloadRequest.downloadSelections.selectedTrackIndices) {
                    if (selected == index) streamKeys.add(new StreamKey(0, g, t));
                }
            }
        }
        JSONObject data = new JSONObject();
        try {
            List<Caption> captions = new ArrayList<>();
            meta.loadCaptions(captions);
            JSONArray savedCaptions = new JSONArray();
            for (int i = 0; i < captions.size(); i++) {
                Caption c = captions.get(i);
                savedCaptions.put(new JSONObject().put("path", new File(dir, "caption-" + i + ".vtt").getPath())
                        .put("url", c.getUrl()).put("lang", c.getLang()).put("label", c.getLabel())
                        .put("default", c.isDefault()).put("name", c.getCaptionName()));
            }
            data.put("meta", options.meta)
                    .put("title", meta.getTitle()).put("description", meta.getDescription())
                    .put("thumbnail", meta.getThumbnail()).put("localStorageFolder", dir.getPath())
                    .put("dss.lictokenparams", new JSONObject().put("playbackInfo", options.playbackInfo).put("token", options.token))
                    .put("ext_manf", new File(dir, "manifest.mpd").getPath())
                    .put("ext_k", "")
                    .put("captions", savedCaptions);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        androidx.media3.exoplayer.offline.DownloadRequest request =
                new androidx.media3.exoplayer.offline.DownloadRequest.Builder(options.mediaId, Uri.parse(meta.getManifestUrl()))
                        .setMimeType(MimeTypes.APPLICATION_MPD)
                        .setStreamKeys(streamKeys)
                        .setData(data.toString().getBytes(StandardCharsets.UTF_8))
                        .build();
        requests.put(options.mediaId, downloadRequest);
        handler.post(() -> downloadManager.addDownload(request));
    }

    /** Stops the media's download if it runs, and deletes its media, files and record. */
    public void remove(String mediaId) {
        ApiUsageLogger.getInstance(appContext).recordUsage();
        handler.post(() -> downloadManager.removeDownload(mediaId));
    }

    /**
     * The media3 record of the media's download, or null when there is none. It reads the
     * download index: call it off the main thread.
     */
    @Nullable
    public Download getDownload(String mediaId) {
        ApiUsageLogger.getInstance(appContext).recordUsage();
        try {
            return downloadManager.getDownloadIndex().getDownload(mediaId);
        } catch (IOException e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    private final DownloadManager.Listener listener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager manager, Download download, @Nullable Exception finalException) {
            DownloadRequest request = requests.get(download.request.id);
            if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED) {
                DownloadStatus status = DownloadStatus.getDownloadStatus(download);
                if (finalException != null) status.reasonDescription = finalException.toString();
                DownloadSessionManager.getInstance().onStatusEvent(appContext, status,
                        download.state == Download.STATE_FAILED ? "downloadFailed" : "downloadStopped",
                        DownloadMetadata.fromDownload(download, appContext), request, status.localStorageFolder);
            } else {
                DownloadSessionManager.getInstance().onDownloadEvent(appContext, download, eventName(download.state), request);
            }
        }

        @Override
        public void onDownloadRemoved(DownloadManager manager, Download download) {
            DownloadSessionManager.getInstance().onDownloadEvent(appContext, download, "downloadRemoved",
                    requests.remove(download.request.id));
        }
    };

    private static String eventName(int state) {
        switch (state) {
            case Download.STATE_QUEUED: return "downloadQueued";
            case Download.STATE_DOWNLOADING: return "downloadStarted";
            case Download.STATE_COMPLETED: return "downloadCompleted";
            case Download.STATE_REMOVING: return "downloadRemoving";
            default: return "downloadRestarting";
        }
    }

    /**
     * media3's DASH downloader, with the download's own files: before the media, the manifest copy
     * and the captions are saved to the media's folder, and a video whose meta names a licence
     * server gets its offline licence (a refused one fails the download); with the media, the
     * folder is removed.
     */
    private final class OfflineDownloader implements Downloader {

        private final androidx.media3.exoplayer.offline.DownloadRequest request;
        private final Downloader media;
        private final CountDownLatch cancelled = new CountDownLatch(1);

        OfflineDownloader(androidx.media3.exoplayer.offline.DownloadRequest request, Downloader media) {
            this.request = request;
            this.media = media;
        }

        @Override
        public void download(ProgressListener progressListener) throws IOException, InterruptedException {
            DataSource.Factory sourceFactory = new FallbackDataSource.Factory(CronetHolder.getInstance(appContext).getEngine())
                    .setUserAgent(CoreUtils.getUserAgent());
            DataSource source = sourceFactory.createDataSource();
            JSONObject data;
            File manifest;
            try {
                data = new JSONObject(new String(request.data, StandardCharsets.UTF_8));
                manifest = new File(data.getString("ext_manf"));
            } catch (JSONException e) {
                throw new IOException("download data", e);
            }
            save(source, request.uri, manifest);
            for (Pair<String, Caption> caption : CacheDirectories.getOfflineCaptions(request)) {
                save(source, Uri.parse(caption.second.getUrl()), new File(caption.first));
            }
            MetaParser meta = new MetaParser(data.optString("meta"));
            if (!meta.getLicenseUrl().isEmpty() && data.optString("ext_k").isEmpty()) {
                byte[] keySetId = downloadLicense(sourceFactory, source, manifest, meta, data);
                try {
                    data.put("ext_k", Base64.encodeToString(keySetId, Base64.NO_WRAP));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                androidx.media3.exoplayer.offline.DownloadRequest licensed =
                        new androidx.media3.exoplayer.offline.DownloadRequest.Builder(request.id, request.uri)
                                .setMimeType(request.mimeType).setStreamKeys(request.streamKeys).setKeySetId(keySetId)
                                .setData(data.toString().getBytes(StandardCharsets.UTF_8)).build();
                // media3 merges the request that holds the key set, cancels this download and
                // starts it again with that request
                handler.post(() -> downloadManager.addDownload(licensed));
                cancelled.await();
                return;
            }
            media.download(progressListener);
        }

        /**
         * The offline Widevine licence for the manifest's DRM init data, requested through
         * DrmCallback with the headers playback sends for the video; its key set id.
         */
        private byte[] downloadLicense(DataSource.Factory sourceFactory, DataSource source, File manifestFile,
                                       MetaParser meta, JSONObject data) throws IOException {
            DashManifest manifest;
            try (InputStream in = new FileInputStream(manifestFile)) {
                manifest = new DashManifestParser().parse(request.uri, in);
            }
            Format format = DashUtil.loadFormatWithDrmInitData(source, manifest.getPeriod(0));
            JSONObject credentials = data.optJSONObject("dss.lictokenparams");
            Map<String, String> headers = new HashMap<>();
            String packageName = CoreUtils.getPackageName(appContext);
            if (packageName != null) headers.put("packageName", packageName);
            headers.put("wrapped", "wrapped");
            headers.put("otp", credentials.optString("token"));
            headers.put("playbackInfo", credentials.optString("playbackInfo"));
            headers.put("videoId", request.id);
            headers.put("l3EnforcementValue", DrmLevel.ofDevice() == DrmLevel.L3 || meta.enforcesL3() ? "true" : "false");
            headers.put("enforceHardwareAttestation", meta.enforcesHardwareAttestation() ? "true" : "false");
            OfflineLicenseHelper helper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                    .build(new DrmCallback(DashPlayback.stripWvSuffix(meta.getLicenseUrl()), headers, sourceFactory)),
                    new DrmSessionEventListener.EventDispatcher());
            try {
                return helper.downloadLicense(format);
            } catch (DrmSession.DrmSessionException e) {
                // the DRM session has retried the request already: the download fails at once
                throw new IllegalStateException(e);
            } finally {
                helper.release();
            }
        }

        private void save(DataSource source, Uri uri, File file) throws IOException {
            file.getParentFile().mkdirs();
            byte[] bytes;
            try {
                source.open(new DataSpec(uri));
                bytes = DataSourceUtil.readToEnd(source);
            } finally {
                source.close();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        }

        @Override
        public void cancel() {
            cancelled.countDown();
            media.cancel();
        }

        @Override
        public void remove() {
            media.remove();
            store.deleteMedia(request.id);
        }
    }
}
