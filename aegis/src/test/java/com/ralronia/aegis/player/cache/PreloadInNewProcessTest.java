package com.ralronia.aegis.player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.network.ServerOverrideInterceptor;
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker;
import com.ralronia.aegis.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A preload that WorkManager kept runs in a new process (this test class's own JVM), where no buildRequest ran. */
@RunWith(RobolectricTestRunner.class)
public class PreloadInNewProcessTest {

    @Test
    public void keptPreloadCachesTheVideo() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // This is set before anything starts, so a throwable on any thread is kept; the
        // copy-on-write list lets other threads add to it while this one reads.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try (StandInServer server = new StandInServer(0).start()) {
            System.setProperty(ServerOverrideInterceptor.PROPERTY, server.url());
            // WorkManager.getInstance below needs WorkManager initialised first, which this
            // provider does.
            Robolectric.setupContentProvider(InitializationProvider.class, "com.ralronia.aegis.androidx-startup");
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VideoPreloadWorker.class).setInputData(new Data.Builder()
                    .putString("manifest_uri", server.url() + "/media/democlip/manifest.mpd").putString("media_id", "democlip")
                    .putString("meta_data", "{}").putString("meta_url", "").build()).build();
            WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
            workManager.enqueue(request);
            // The loop makes up to 1500 polls of 10 ms, about 15 s, and stops early once the state
            // is SUCCEEDED, FAILED or CANCELLED.
            for (int i = 0; i < 1500 && !workManager.getWorkInfoById(request.getId()).get().getState().isFinished(); i++) {
                // Idling runs whatever the worker or WorkManager posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
            // A GET for a segment file shows the worker went past the manifest into the media.
            assertTrue(server.received("GET", "/media/democlip/chunk-1-00002.m4s").size() > 0);
        }
        assertEquals(List.of(), uncaught);
    }
}
