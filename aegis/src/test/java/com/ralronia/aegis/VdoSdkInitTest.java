/*
 * A Robolectric test of VdoSdkInit.init. It checks that init sets the application context and
 * yields an analytics token. It also checks that init installs a crash handler that hands each
 * crash on to the app's earlier handler while storing a crash log and enqueuing the VdoCrashlytics
 * unique work. Finally, a second init must change none of this.
 */
package com.ralronia.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.datasource.AppContextHolder;
import com.ralronia.aegis.core.storage.DownloadStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class VdoSdkInitTest {

    @Test
    public void initStartsEveryComponentOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric creates no manifest provider by itself: start WorkManager's as Android does
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralronia.aegis.androidx-startup");
        List<Throwable> handedOn = new ArrayList<>();
        // The app's own handler only collects what reaches it, so the test can see the SDK's
        // handler pass the crash on.
        Thread.UncaughtExceptionHandler appHandler = (t, e) -> handedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(appHandler);

        VdoSdkInit.init(app);

        assertSame(app, AppContextHolder.instance.getContext());
        // no native library here: the signal carries only the "library not loaded" bit
        String token = Executors.newSingleThreadExecutor().submit(() -> AppAnalytics.getToken(app)).get();
        assertEquals("QAA=", token);

        Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(appHandler, sdkHandler);
        RuntimeException crash = new RuntimeException("boom");
        // Calling the installed handler directly plays the part of an uncaught crash: the same
        // exception must reach the app's handler, one crash log must be stored and one upload work
        // queued.
        sdkHandler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), handedOn);
        assertEquals(1, DownloadStore.getInstance(app).getCrashLogs().length());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("VdoCrashlytics").get().size());

        VdoSdkInit.init(app);
        // A repeated init must neither wrap its own handler again nor enqueue a second
        // VdoCrashlytics work.
        assertSame(sdkHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("VdoCrashlytics").get().size());
    }
}
