package com.ralronia.aegis.core.datasource

import android.content.Context
import org.chromium.net.CronetEngine

/**
 * Process-wide [CronetEngine] holder.
 *
 * If [CronetEngine.Builder.build] throws, the engine stays null and [engine] returns null.
 * A holder without an engine is not kept as the shared instance, so the next [getInstance]
 * call tries to build the engine again.
 */
class CronetHolder private constructor(context: Context) {

    var engine: CronetEngine?
        private set

    init {
        val userAgent = UserAgent.buildUserAgent(false)
        engine = try {
            // Uses the application context so the process-wide engine never holds on to an
            // Activity.
            CronetEngine.Builder(context.applicationContext)
                .enableBrotli(true)
                .enableHttp2(true)
                .enableQuic(true)
                .setUserAgent(userAgent)
                // In-memory HTTP cache limited to 1024 bytes.
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_IN_MEMORY, 1024L)
                .build()
        } catch (_: Throwable) {
            // Catches Throwable, so Errors as well as Exceptions leave the engine null.
            null
        }
    }

    companion object {
        @Volatile
        private var instance: CronetHolder? = null

        @JvmStatic
        fun getInstance(context: Context): CronetHolder {
            instance?.let { return it }
            // instance is volatile, so the unlocked fast path only ever sees a fully constructed
            // holder.
            return synchronized(CronetHolder::class.java) {
                instance ?: CronetHolder(context.applicationContext).also {
                    if (it.engine != null) instance = it
                }
            }
        }
    }
}
