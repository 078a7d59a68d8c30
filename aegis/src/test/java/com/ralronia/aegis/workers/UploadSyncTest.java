package com.ralronia.aegis.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.core.network.ServerOverrideInterceptor;
import com.ralronia.aegis.core.storage.DownloadStore;
import com.ralronia.aegis.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadSyncTest {

    private StandInServer server;
    private Context app;
    private DownloadStore store;

    /** Starts the stand-in and the SDK as an app does; the tests of this class share the SDK's start. */
    @Before
    public void start() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty(ServerOverrideInterceptor.PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // This is skipped when an earlier test in this JVM has already initialised WorkManager.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, "com.ralronia.aegis.androidx-startup");
        }
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the app's own, which the SDK hands on to
        }
        VdoSdkInit.init(app);
        store = DownloadStore.getInstance(app);
    }

    @After
    public void stop() {
        // The property is cleared so nothing later in this JVM is sent to the closed server.
        System.clearProperty(ServerOverrideInterceptor.PROPERTY);
        server.close();
    }

    /** Runs the worker once through WorkManager; a retry is left ENQUEUED, then cancelled. */
    private WorkInfo runOnce(Class<? extends ListenableWorker> worker) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        workManager.enqueue(request);
        for (int i = 0; i < 400; i++) {
            WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
            // && binds tighter than ||, so this means finished, or attempted at least once and
            // back in ENQUEUED, that is, waiting to retry.
            if (info.getState().isFinished() || info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED) {
                // Cancelling stops a pending retry from running into a later runOnce; info was
                // read before the cancel, so it still shows ENQUEUED.
                workManager.cancelWorkById(request.getId());
                return info;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError(worker + " did not run");
    }

    @Test
    public void thrownExceptionIsUploadedAndRemovedOnceTheServerTakesIt() throws Exception {
        int before = store.getCrashLogs().length(); // an earlier test in this JVM may have left some
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // The handler runs on the dying thread, so join waits for it before the count is read.
        crashing.join();
        assertEquals(before + 1, store.getCrashLogs().length());

        // Requests to refused paths fail, so the syncer must ask for a retry and keep the log.
        server.refusing.add("/api/crashlogs");
        assertEquals(WorkInfo.State.ENQUEUED, runOnce(CrashLogSyncer.class).getState());
        assertEquals(1, server.received("POST", "/api/crashlogs").size());
        assertEquals(before + 1, store.getCrashLogs().length());

        server.refusing.clear();
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(CrashLogSyncer.class).getState());
        // The count is zero rather than before, since the one upload carries every stored log:
        // with before = 2 it sends 3 and the store empties.
        assertEquals(0, store.getCrashLogs().length());
        // Only the accepted upload is in taken, though two POSTs arrived.
        List<String> taken = server.uploads.taken("/api/crashlogs");
        assertEquals(1, taken.size());
        assertEquals(before + 1, new JSONObject(taken.get(0)).getJSONArray("logs").length());
        assertTrue(taken.get(0).contains("IllegalStateException: boom"));
    }

    @Test
    public void usageCountsOfTheAppsCallsReachTheServer() throws Exception {
        // the counts of VdoSdkInit.init, called from this (app) package, are stored every 30 s
        for (int i = 0; i < 900 && store.getUsage().length() == 0; i++) Thread.sleep(50);
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(ApiUsageDataSyncer.class).getState());
        assertEquals(0, store.getUsage().length());
        JSONObject usage = new JSONObject(server.uploads.taken("/api/usage").get(0)).getJSONArray("usage").getJSONObject(0);
        assertEquals("init", usage.getString("method"));
        assertEquals(VdoSdkInit.class.getName(), usage.getString("class"));
        assertEquals(1, usage.getInt("count"));
    }
}
