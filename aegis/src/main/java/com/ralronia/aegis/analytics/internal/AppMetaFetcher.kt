/*
 * Runs a caller-supplied string lookup on a daemon thread and lets callers wait a bounded time for
 * its result. [ensureStarted] and [awaitMeta] share [currentTask] under this object's lock.
 * [ensureStarted] starts a fetch when none exists or the last one finished or expired, while
 * [awaitMeta] restarts only a missing or expired one. Old threads are never stopped, just dropped.
 * On the main thread nothing waits: only an already finished result is returned.
 */
package com.ralronia.aegis.analytics.internal

import android.os.Looper
import android.util.Log
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class AppMetaFetcher(
    private val waitBudgetMs: Long,
    private val abandonAfterMs: Long,
) {
    private var currentTask: MetaTask? = null

    private fun startFetch(source: MetaSource?) {
        // A null source leaves [currentTask] unchanged.
        source ?: return
        MetaTask(source).also {
            currentTask = it
            Thread(it.future, "sdk-app-detection").apply {
                isDaemon = true
                start()
            }
        }
    }

    @Synchronized
    fun ensureStarted(source: MetaSource?) {
        when (val task = currentTask) {
            null -> startFetch(source)
            else -> when {
                // Example with getInstance: a task still running after 12 s is expired (12000 ≥
                // 10000 ms), so a new fetch replaces it.
                task.future.isDone || task.isExpired -> startFetch(source)
                else -> Unit
            }
        }
    }

    /** Waits up to [waitBudgetMs] off the main thread; returns null on timeout or failure. */
    fun awaitMeta(source: MetaSource?): String? {
        if (isMainThread()) {
            Log.w("AppAnalytics", "awaitFreshMeta on the main thread - returning without waiting")
            val task = synchronized(this) { currentTask?.future }
            // A finished future's get returns at once, so the main thread never blocks here.
            return task?.takeIf { it.isDone }?.get()
        }
        val future = synchronized(this) {
            // The when has no else, so let yields Unit and the elvis branch runs only when no task
            // exists.
            currentTask?.let {
                when {
                    it.isExpired -> startFetch(source)
                }
            } ?: startFetch(source)
            currentTask?.future
        } ?: return null
        return try {
            future.get(waitBudgetMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // The fetch keeps running after a timeout, so a later call can pick up its result.
            null
        } catch (e: InterruptedException) {
            // Re-sets the interrupt flag that the wait cleared, so callers can still see it.
            Thread.currentThread().interrupt()
            null
        }
    }

    private inner class MetaTask(source: MetaSource) {
        private val startNanos: Long = System.nanoTime()

        val future: FutureTask<String?> =
            FutureTask {
                try {
                    source.get()
                } catch (e: Throwable) {
                    Log.d("AppAnalytics", Log.getStackTraceString(e))
                    null
                }
            }

        val isExpired: Boolean
            get() = !future.isDone && (System.nanoTime() - startNanos) / 1_000_000L >= abandonAfterMs
    }

    fun interface MetaSource {
        fun get(): String?
    }

    companion object {
        @JvmStatic
        fun getInstance() = AppMetaFetcher(3000L, 10000L)

        private fun isMainThread(): Boolean {
            // With no main looper, this reports not-main, so [awaitMeta] goes on to wait.
            val mainLooper = Looper.getMainLooper() ?: return false
            return Looper.myLooper() === mainLooper
        }
    }
}
