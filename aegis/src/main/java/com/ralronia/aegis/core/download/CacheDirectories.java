package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Pair;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.core.datasource.CronetHolder;
import com.ralronia.aegis.core.datasource.FallbackDataSource;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.Caption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the SDK keeps its files on the device, and the one media cache of the process that
 * playback reads and writes.
 */
public final class CacheDirectories {

    /** The media cache keeps at most this many bytes, dropping the least recently used first. */
    private static final long MEDIA_CACHE_BYTES = 200L * 1024 * 1024;

    private static SimpleCache simpleCache;
    private static SimpleCache downloadCache;

    private CacheDirectories() {
    }

    /** The folder of the SDK's files. */
    public static File getBaseDir(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "aegis");
    }

    /** The media cache, opened on first use; a folder holds one open cache per process. */
    public static synchronized SimpleCache getSimpleCache(Context context) {
        if (simpleCache == null) {
            Context appContext = context.getApplicationContext();
            simpleCache = new SimpleCache(new File(getBaseDir(appContext), "media"),
                    new LeastRecentlyUsedCacheEvictor(MEDIA_CACHE_BYTES),
                    new StandaloneDatabaseProvider(appContext));
        }
        return simpleCache;
    }

    /**
     * The downloads' cache, apart from the media cache so that neither its eviction nor
     * {@link #clearCache} takes downloaded media; only a download's removal does.
     */
    public static synchronized SimpleCache getDownloadCache(Context context) {
        if (downloadCache == null) {
            Context appContext = context.getApplicationContext();
            downloadCache = new SimpleCache(new File(getBaseDir(appContext), "downloads"),
                    new NoOpCacheEvictor(), new StandaloneDatabaseProvider(appContext));
        }
        return downloadCache;
    }

    /**
     * Reads media through the caches: downloaded bytes come from the downloads' cache, other cached
     * bytes from the media cache, the rest from the network (Cronet, or OkHttp without it), and is
     * written to the media cache.
     */
    public static CacheDataSource.Factory getCacheDataSourceFactory(Context context) {
        CacheDataSource.Factory media = new CacheDataSource.Factory()
                .setCache(getSimpleCache(context))
                .setUpstreamDataSourceFactory(network(context));
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache(context))
                .setUpstreamDataSourceFactory(media)
                .setCacheWriteDataSinkFactory(null);
    }

    /** Downloads media into the downloads' cache. */
    public static CacheDataSource.Factory getDownloadDataSourceFactory(Context context) {
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache(context))
                .setUpstreamDataSourceFactory(network(context));
    }

    private static FallbackDataSource.Factory network(Context context) {
        return new FallbackDataSource.Factory(CronetHolder.getInstance(context).getEngine())
                .setUserAgent(CoreUtils.getUserAgent());
    }

    /** Empties the media cache and removes the pre-cached posters. */
    public static void clearCache(Context context) {
        SimpleCache cache = getSimpleCache(context);
        for (String key : cache.getKeys()) {
            cache.removeResource(key);
        }
        File[] posters = new File(getBaseDir(context), "posters").listFiles();
        for (int i = 0; posters != null && i < posters.length; i++) {
            posters[i].delete();
        }
    }

    /**
     * The captions downloaded with a download: each caption's file path and its caption. The
     * request's data is a JSON object whose "captions" array holds, for each caption, its "path"
     * on the device and its "url", "lang", "label", "default" and "name".
     */
    public static List<Pair<String, Caption>> getOfflineCaptions(DownloadRequest downloadRequest) {
        List<Pair<String, Caption>> captions = new ArrayList<>();
        if (downloadRequest.data.length == 0) {
            return captions;
        }
        try {
            JSONArray array = new JSONObject(new String(downloadRequest.data, StandardCharsets.UTF_8))
                    .optJSONArray("captions");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                captions.add(Pair.create(c.getString("path"), new Caption(c.optString("url"),
                        c.optString("lang"), c.optString("label"), c.optBoolean("default"), c.optString("name"))));
            }
        } catch (JSONException e) {
            CoreUtils.logError("CacheDirectories", "download data: " + e);
        }
        return captions;
    }
}
