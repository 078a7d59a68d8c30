package com.ralronia.aegis.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.StreamKey;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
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
import com.ralronia.aegis.core.meta.MetaParser;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads videos for offline playback, follows their downloads and removes them.
 * <p>
 * A download is a media3 download of the video's DASH manifest and the chosen tracks into the
 * media cache ({@link CacheDirectories}), under the video's media id. Its request's data (read by
 * {@link DownloadMetadata}, {@link DownloadStatus} and {@link CacheDirectories#getOfflineCaptions})
 * keeps the meta ("meta", with its "title", "description" and "thumbnail"), the media's folder
 * ("localStorageFolder"), the credentials its analytics session opens with
 * ("dss.lictokenparams": playbackInfo and token), the path of the manifest copy ("ext_manf"), the
 * Base64 licence key set ("ext_k", empty: the download gets no licence) and the captions, which are
 * saved with the manifest copy in the media's folder of {@link OfflineMediaStore}. Each change of a
 * download is reported to its analytics session (DownloadSessionManager).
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
        DownloaderFactory dashFactory = new DefaultDownloaderFactory(CacheDirectories.getCacheDataSourceFactory(context));
        downloadManager = new DownloadManager(context, new DefaultDownloadIndex(new StandaloneDatabaseProvider(context)),
                request -> new OfflineDownloader(request, dashFactory.createDownloader(request)));
        // media3 calls back and takes calls on the looper it was made on (the main one off a looper thread)
        handler = new Handler(downloadManager.getApplicationLooper());
        downloadManager.addListener(listener);
        downloadManager.resumeDownloads();
    }

    public static synchronized VdoDownloadManager getInstance(Context context) {
        ApiUsageLogger.getInstance2(context).recordUsage();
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
        ApiUsageLogger.getInstance2(appContext).recordUsage();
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
        ApiUsageLogger.getInstance2(appContext).recordUsage();
        handler.post(() -> downloadManager.removeDownload(mediaId));
    }

    /**
     * The media3 record of the media's download, or null when there is none. It reads the
     * download index: call it off the main thread.
     */
    @Nullable
    public Download getDownload(String mediaId) {
        ApiUsageLogger.getInstance2(appContext).recordUsage();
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
     * and the captions are saved to the media's folder; with the media, the folder is removed.
     */
    private final class OfflineDownloader implements Downloader {

        private final androidx.media3.exoplayer.offline.DownloadRequest request;
        private final Downloader media;

        OfflineDownloader(androidx.media3.exoplayer.offline.DownloadRequest request, Downloader media) {
            this.request = request;
            this.media = media;
        }

        @Override
        public void download(ProgressListener progressListener) throws IOException, InterruptedException {
            DataSource source = new FallbackDataSource.Factory(CronetHolder.getInstance(appContext).getEngine())
                    .setUserAgent(CoreUtils.getUserAgent()).createDataSource();
            try {
                save(source, request.uri, new File(new JSONObject(new String(request.data, StandardCharsets.UTF_8)).getString("ext_manf")));
            } catch (JSONException e) {
                throw new IOException("download data", e);
            }
            for (Pair<String, Caption> caption : CacheDirectories.getOfflineCaptions(request)) {
                save(source, Uri.parse(caption.second.getUrl()), new File(caption.first));
            }
            media.download(progressListener);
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
            media.cancel();
        }

        @Override
        public void remove() {
            media.remove();
            store.deleteMedia(request.id);
        }
    }
}
