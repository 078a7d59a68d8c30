package com.ralronia.aegis.player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.download.CacheDirectories;
import com.ralronia.aegis.core.network.ServerOverrideInterceptor;
import com.ralronia.aegis.core.storage.DownloadStore;
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker;
import com.ralronia.aegis.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreCacheTest {

    private StandInServer server;
    private Context app;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty(ServerOverrideInterceptor.PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // Runs the SDK's startup initializers, WorkManager among them, before any test enqueues
        // work.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralronia.aegis.androidx-startup");
    }

    @After
    public void stop() {
        System.clearProperty(ServerOverrideInterceptor.PROPERTY);
        server.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper and sleeps 10 ms, for up to 1500 rounds (about 15 s), since
        // preload work takes longer than a single request.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private int served(String file) {
        return server.received("GET", "/media/democlip/" + file).size();
    }

    private List<WorkInfo> preloads() {
        try {
            // getWorkInfosByTag returns a future. Its checked exceptions are rethrown as
            // AssertionError so this can be called inside lambdas.
            return WorkManager.getInstance(app).getWorkInfosByTag(VideoPreloadWorker.class.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cachesTheStartOfAVideoThenClearsIt() throws Exception {
        VdoPreCacheManager manager = VdoPreCacheManager.getInstance(app);
        DownloadStore store = DownloadStore.getInstance(app);
        File poster = new File(CacheDirectories.getBaseDir(app), "posters/poster.jpg");

        // Counted first, so the wait below looks only for work added by this call.
        int preloadsBefore = preloads().size();
        manager.cacheVideo("democlip");
        // the work ends once the video's start and its poster are cached
        await(() -> preloads().size() > preloadsBefore && preloads().stream().allMatch(i -> i.getState().isFinished()));
        assertEquals(1, store.getCount());
        assertTrue(poster.isFile());
        // A request for chunk-1-00002.m4s and nonzero cache space show that segments beyond the
        // init file were stored.
        assertTrue(served("chunk-1-00002.m4s") > 0);
        assertTrue(CacheDirectories.getSimpleCache(app).getCacheSpace() > 0);

        // playback's reads through the shared cache find the cached bytes: the server isn't asked again
        int before = served("init-1.m4s");
        // The request count is taken just before reading; if it is unchanged after a full read,
        // the bytes came from the cache.
        DataSource source = CacheDirectories.getCacheDataSourceFactory(app).createDataSource();
        source.open(new DataSpec(Uri.parse(server.url() + "/media/democlip/init-1.m4s")));
        byte[] buffer = new byte[4096];
        while (source.read(buffer, 0, buffer.length) != -1) { }
        source.close();
        assertEquals(before, served("init-1.m4s"));

        // clearCache is expected to finish before returning, because the store, poster and cache
        // are checked empty right after it.
        manager.clearCache();
        assertEquals(0, store.getCount());
        assertFalse(poster.exists());
        assertEquals(0, CacheDirectories.getSimpleCache(app).getCacheSpace());
    }

    @Test
    public void serverErrorWhileCachingStaysInTheWorker() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Collects any exception that escapes a thread, so a failure outside the worker would show
        // up here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // Refusing requests under this path makes segment fetches fail after the download has been
        // recorded.
        server.refusing.add("/media/democlip/chunk");
        VdoPreCacheManager.getInstance(app).cacheVideo("democlip");
        await(() -> DownloadStore.getInstance(app).getCount() == 1 && served("chunk") > 0);
        // Waits half a second after the refused fetch so that an escaping exception would have
        // reached the handler.
        Thread.sleep(500);
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void refusedMetaEnqueuesNothing() throws Exception {
        int before = preloads().size();
        // fail-503 makes the metadata request fail. After it has been answered and the looper
        // idled, no new preload work should exist.
        VdoPreCacheManager.getInstance(app).cacheVideo("fail-503");
        await(() -> server.received("GET", "/api/meta/o/fail-503").size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, preloads().size());
    }
}
