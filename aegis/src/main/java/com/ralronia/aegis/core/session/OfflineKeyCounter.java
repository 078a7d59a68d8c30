/*
 * Caches the number of offline Widevine license key sets at the default and at the L3 security
 * level, refreshing both on a background daemon thread. Session reads the cached values and then
 * calls refreshKeyCounts, so each report carries counts from an earlier refresh. The counts stay
 * -1 until a refresh finishes, and always on releases below API 29.
 */
package com.ralronia.aegis.core.session;

import android.os.Build;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OfflineKeyCounter {

    /**
     * compareAndSet lets only one refresh run at a time; a call made while a refresh runs returns
     * at once.
     */
    private static final AtomicBoolean updatingKeyCounts = new AtomicBoolean(false);

    private static volatile long keyCount = -1;
    private static volatile long keyCountL3 = -1;

    public static void refreshKeyCounts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        if (updatingKeyCounts.compareAndSet(false, true)) {
            // update key count in background thread
            final Thread backgroundThread = new Thread(() -> {
                try {
                    keyCount = DeviceInfo.getOfflineKeyCount(false);
                    keyCountL3 = DeviceInfo.getOfflineKeyCount(true);
                    // The flag is cleared on both paths so that a later call can start a new
                    // refresh.
                    updatingKeyCounts.set(false);
                } catch (Throwable t) {
                    updatingKeyCounts.set(false);
                    DeviceInfo.logDebug("OfflineKeyCount", Log.getStackTraceString(t));
                }
            }, "VdoOfflineKeyCount");
            // As a daemon thread, it does not keep the process alive while the DRM queries run.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }
        // else an update is already running, no action reqd
    }

    static long getKeyCount() {
        return keyCount;
    }

    static long getKeyCountL3() {
        return keyCountL3;
    }
}
