/*
 * Gates access to WorkManager. On API 34 and above, it first checks by reflection that
 * JobScheduler has forNamespace(String) and caches the answer. getWorkManager returns null instead
 * of an instance when that check fails, when the context is null, or when WorkManager.getInstance
 * throws.
 */
package com.ralronia.aegis.core.work;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.work.WorkManager;

public abstract class WorkManagerUtil {

    /**
     * Null until the first check on API 34 and above, then holds the cached result; it is guarded
     * by the class lock of isNamespaceSupported.
     */
    private static Boolean namespaceSupported;

    /**
     * On API 34 and above, WorkManager is only usable if JobScheduler.forNamespace() exists.
     * The result of the check is cached.
     */
    public static synchronized boolean isNamespaceSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        if (namespaceSupported == null) {
            boolean supported = true;
            try {
                JobScheduler.class.getMethod("forNamespace", String.class);
            } catch (Throwable t) {
                supported = false;
                Log.w("VdoWorkManager", "JobScheduler.forNamespace() missing on this device, WorkManager cannot be used", t);
            }
            namespaceSupported = supported;
        }
        return namespaceSupported;
    }

    @Nullable
    public static WorkManager getWorkManager(Context context) {
        if (context == null || !isNamespaceSupported()) {
            return null;
        }

        try {
            return WorkManager.getInstance(context);
        } catch (Throwable t) {
            Log.w("VdoWorkManager", "WorkManager is unavailable", t);
        }
        return null;
    }
}
