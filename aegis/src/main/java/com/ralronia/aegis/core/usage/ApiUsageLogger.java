package com.ralronia.aegis.core.usage;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.storage.DownloadStore;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.core.work.WorkManagerUtil;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects usage info for APIs and syncs on a regular interval
 */
public final class ApiUsageLogger {

    private static ApiUsageLogger instance;
    private static String packageName;
    private final ConcurrentHashMap<String, AtomicInteger> usageCounts = new ConcurrentHashMap<>();
    private final ScheduledExecutorService syncExecutor;
    private DownloadStore usageStore;

    private ApiUsageLogger(Context context) {
        // Rejects a second construction once an instance exists.
        if (instance != null) {
            throw new RuntimeException("Singleton class Logger can only be accessed by `getInstance()` method");
        }
        usageStore = DownloadStore.getInstance(context);
        // A daemon thread, so the flush loop never keeps the process alive.
        syncExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "VdoUsageLog");
            thread.setDaemon(true);
            return thread;
        });
        // Counters are flushed into the store every 30 s, starting after 30 s. With a fixed delay,
        // the next run begins 30 s after the previous one ends.
        syncExecutor.scheduleWithFixedDelay(this::syncUsage, 30, 30, TimeUnit.SECONDS);
    }

    public static synchronized ApiUsageLogger getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new ApiUsageLogger(context);
            // recordUsage matches stack frames against this name, so it must be set before any
            // usage is recorded.
            packageName = context.getPackageName();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // Runs every 120 min, anywhere in the last 15 min of each period, no earlier than 15
            // min after enqueue. Retries back off linearly from 120 min. Runs only with a network
            // connection.
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(
                    ApiUsageDataSyncer.class,
                    120,
                    TimeUnit.MINUTES,
                    15,
                    TimeUnit.MINUTES
            )
                    .setConstraints(constraints)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR,
                            120, TimeUnit.MINUTES)
                    .build();
            WorkManager workManager = WorkManagerUtil.getWorkManager(context);
            if (workManager != null) {
                // KEEP leaves an already enqueued request of this name untouched, so later
                // enqueues don't restart its schedule.
                workManager.enqueueUniquePeriodicWork("ApiUsageDataSyncer", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
            }
        }
        return instance;
    }

    private void syncUsage() {
        try {
            for (Map.Entry<String, AtomicInteger> entry : usageCounts.entrySet()) {
                // getAndSet(0) takes the count atomically. Increments that race with the flush
                // land in the next cycle and are not lost.
                int valToSave = entry.getValue().getAndSet(0);
                if (valToSave == 0) { //empty
                    continue;
                }
                String keyStr = entry.getKey();
                // Keys are "method\nclass". A key without the separator is skipped, and its count
                // has already been zeroed.
                int i = keyStr.indexOf('\n');
                if (i < 0) {
                    continue;
                }
                try {
                    usageStore.addUsage(keyStr.substring(0, i), keyStr.substring(i + 1), valToSave);
                } catch (Exception e) {
                    // If storing failed, restore the count
                    entry.getValue().addAndGet(valToSave);
                    CoreUtils.logError("ApiUsageDataSyncer", Log.getStackTraceString(e));
                }
            }
        } catch (Throwable t) {
            CoreUtils.logError("ApiUsageDataSyncer", Log.getStackTraceString(t));
        }
    }

    public void recordUsage() {
        // Retrieve the stack trace to identify the calling method
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frames before this method's own are the VM's (two on ART, one on the JVM). The next
        // frame is counted as the API method and the one after as its caller. Counting happens only
        // when the caller's class name contains the host package name. Adding a call level between
        // the API method and this method shifts both.
        int self = 0;
        while (self < stackTrace.length && !stackTrace[self].getMethodName().equals("recordUsage")) {
            self++;
        }
        if (stackTrace.length <= self + 2 || !stackTrace[self + 2].getClassName().contains(packageName)) {
            return;
        }
        // The method that called the method that called this method!
        StackTraceElement callingElement = stackTrace[self + 1];
        String key = callingElement.getMethodName() + '\n' + callingElement.getClassName();
        // Increment the count for the calling method
        usageCounts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }
}
