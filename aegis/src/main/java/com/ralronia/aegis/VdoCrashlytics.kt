/*
 * Installs a process-wide uncaught-exception handler that stores a crash record when the stack
 * trace mentions the SDK package, then passes the throwable on to the handler that was set before.
 * It also schedules one named periodic background job that syncs stored crash logs while the
 * network is connected. Both steps happen only when [initialize] finds no stored instance.
 */
package com.ralronia.aegis

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import com.ralronia.aegis.core.storage.DownloadStore
import com.ralronia.aegis.core.work.WorkManagerUtil
import com.ralronia.aegis.workers.CrashLogSyncer
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Records SDK crashes and schedules periodic syncing of the crash logs; no public API besides [initialize].
 */
class VdoCrashlytics private constructor(context: Context) {
    init {
        // Read before replacing it, so every crash still reaches the earlier handler afterwards.
        val defaultHandler =  Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val stacktrace = Log.getStackTraceString(throwable)
            if(stacktrace.contains("com.ralronia.aegis"))
            DownloadStore.getInstance(context).insertCrashLog(
                throwable,
                null,
                false
            )
            // With no earlier handler, the process exits with status 2 instead of continuing.
            defaultHandler?.uncaughtException(thread, throwable) ?: exitProcess(2)
        }
    }

    companion object {
        private const val TAG = "VdoCrashlytics"
        private var vdoCrashlytics : VdoCrashlytics? = null;
        private const val PERIODIC_INTERVAL  = 120L //(minutes)
        private const val PERIODIC_FLEX  = 15L
        @JvmStatic
        fun initialize(context: Context) {
            // Once the field is set, this block is skipped and nothing is installed or enqueued
            // again.
            vdoCrashlytics ?: VdoCrashlytics( context).also {
                vdoCrashlytics = it

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                // The job runs about every 120 minutes within a 15-minute flex window, after a
                // first 15-minute delay. Retries back off linearly from 120 minutes.
                val request =
                    PeriodicWorkRequest.Builder(CrashLogSyncer::class.java, PERIODIC_INTERVAL, TimeUnit.MINUTES,
                        PERIODIC_FLEX, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .setInitialDelay(PERIODIC_FLEX, TimeUnit.MINUTES)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, PERIODIC_INTERVAL, TimeUnit.MINUTES)
                        .build()
                // KEEP leaves an already enqueued job with this name unchanged. If no WorkManager
                // is returned, nothing is scheduled.
                WorkManagerUtil.getWorkManager(context)?.enqueueUniquePeriodicWork(
                    TAG, ExistingPeriodicWorkPolicy.KEEP, request
                )
            }
        }
    }
}
