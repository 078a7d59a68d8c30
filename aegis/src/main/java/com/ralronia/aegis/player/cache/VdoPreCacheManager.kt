/*
 * Pre-caches videos in the background. cacheVideo builds a meta URL and fetches the video's meta
 * asynchronously; on success, cacheFromMeta picks a media URI and enqueues a VideoPreloadWorker
 * through WorkManager. A failed meta fetch, or meta without capabilities or a media URL, ends the
 * flow silently with nothing scheduled. One instance is shared per process, and the Config given
 * to the first getInstance call is used by every later preload request. clearCache removes both
 * the cache directories and the download store entries.
 */
package com.ralronia.aegis.player.cache

import android.content.Context
import android.net.Uri
import androidx.work.ExistingWorkPolicy
import com.ralronia.aegis.core.download.CacheDirectories
import com.ralronia.aegis.core.storage.DownloadStore
import com.ralronia.aegis.core.meta.MetaFetcher
import com.ralronia.aegis.core.meta.MetaParser
import com.ralronia.aegis.core.utils.OfflineUriResolver
import com.ralronia.aegis.core.work.WorkManagerUtil
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker

/**
 * Singleton manager for pre-caching videos.
 *
 * Obtain it with [getInstance], optionally passing a [com.ralronia.aegis.player.cache.Config],
 * and use cacheVideo(mediaId, customPlayerId) to cache video files.
 */
class VdoPreCacheManager private constructor(
    context: Context,
) {
    private val appContext = context.applicationContext
    /**
     * Both are built on first use, which is the first request that reaches work scheduling;
     * clearCache does not create them.
     */
    private val cacheFactory by lazy { CacheDirectories.getCacheDataSourceFactory(appContext) }
    private val simpleCache by lazy { CacheDirectories.getSimpleCache(appContext) }

    companion object {
        @Volatile
        private var instance: VdoPreCacheManager? = null
        /**
         * Read by every preload request built in cacheFromMeta.
         */
        private var config: Config = Config()

        @JvmStatic
        fun getInstance(
            context: Context,
            config: Config,
        ): VdoPreCacheManager =
            instance ?: synchronized(this) {
                // Checking again under the lock keeps racing callers to one instance, and only the
                // creating call stores its config; the config of any later call is ignored.
                instance ?: VdoPreCacheManager(context.applicationContext).also {
                    instance = it
                    this.config = config
                }
            }

        /**
         * Passes a default Config, which takes effect only if no instance exists yet.
         */
        @JvmStatic
        fun getInstance(context: Context): VdoPreCacheManager = getInstance(context.applicationContext, Config())
    }

    /**
     * Requests the meta of a video and, once it is received, schedules caching from it.
     */
    private fun requestMeta(
        videoId: String,
        customPlayerId: String?,
        langCode: String?,
    ) {
        // The custom player segment is added only for a non-empty id: for video "v1" and player
        // "p1" the URL ends in "/v1/player/p1", and with no player id it ends in "/v1".
        val metaUrlToCallWith =
            StringBuilder()
                .append("https://meta.videohost.example/api/meta/o/")
                .append(videoId)
                .apply {
                    if (!customPlayerId.isNullOrEmpty()) {
                        append("/player/").append(customPlayerId)
                    }
                }.toString()
        // The fetch reads the language back from the built params rather than taking langCode
        // directly.
        val vdoInitParams = VdoInitParams.Builder().setVideoId(videoId).setPlayerLanguage(langCode).build()
        MetaFetcher(appContext).fetch(
            metaUrlToCallWith,
            vdoInitParams.languageCode,
            vdoInitParams,
            object : MetaFetcher.MetaCallback {
                override fun onMetaReceived(
                    tag: Any,
                    statusCode: Int,
                    meta: String,
                    downloadTimeSpent: Long,
                    metaUrl: String,
                    languageCode: String,
                ) {
                    // Only the path of the meta URL is forwarded as metaUrl; the !! throws if the
                    // URL has no path.
                    val metaUrlPath = Uri.parse(metaUrl).path!!
                    cacheFromMeta(videoId, meta, metaUrlPath, languageCode)
                }

                override fun onMetaNotReceived(
                    tag: Any,
                    statusCode: Int,
                    response: String?,
                    error: Throwable?,
                    metaUrl: String,
                    languageCode: String,
                ) {
                    // No meta, no pre cache.
                }

                override fun onMetaUrlFailed(
                    tag: Any?,
                    statusCode: Int,
                    metaUrl: String?,
                    isCronet: Boolean,
                    stackTrace: String?,
                ) {
                    // No meta, no pre cache
                }
            },
        )
    }

    fun cacheVideo(mediaId: String) = cacheVideo(mediaId, null, null)

    fun cacheVideo(mediaId: String, customPlayerId: String?) = cacheVideo(mediaId, customPlayerId, null)

    /**
     * Cache a video for offline use.
     *
     * Caching runs in the background and is skipped silently when the meta can't be fetched
     * or offers nothing to cache.
     *
     * @param mediaId The unique identifier for the video content
     * @param customPlayerId The identifier of a custom player configuration, if any
     * @param languageCode language for meta
     */
    fun cacheVideo(mediaId: String, customPlayerId: String?, languageCode: String?) {
        requestMeta(mediaId, customPlayerId, languageCode)
    }

    fun clearCache() {
        CacheDirectories.clearCache(appContext)
        DownloadStore.getInstance(appContext).clear()
    }

    private fun cacheFromMeta(videoId: String, meta: String, metaUrl: String, langCode: String) {
        val metaParser = MetaParser(meta)
        val capabilities: Array<String>? = metaParser.getCapabilities()

        // Meta with null or empty capabilities offers nothing to cache, so no work is scheduled.
        if (capabilities.isNullOrEmpty()) {
            // No need to cache
            return
        }

        // A missing media URL stops here, while an empty one leaves mediaUri null unless an
        // offline URI is found below.
        val mediaUrl: String = metaParser.getMediaUrl() ?: return

        var mediaUri: Uri? = if (mediaUrl.isNotEmpty()) {
            Uri.parse(mediaUrl)
        } else {
            null
        }
        // This is passed to the worker with !!, so a null option throws once a media URI has been
        // chosen.
        val playerOption: PlayerOption? = metaParser.getPlayerOption(videoId, null)

        // An offline URI resolved from the meta takes precedence over the online one; resolver
        // exceptions are swallowed, which keeps the online URI.
        try {
            val offlineUri: Uri? =
                OfflineUriResolver.resolve(appContext, videoId, meta)
            if (offlineUri != null)
                mediaUri = offlineUri
        } catch (_: Exception) {
        }
        if (mediaUri != null) {
            val request =
                VideoPreloadWorker.Companion.buildRequest(
                    cacheFactory,
                    simpleCache,
                    videoId,
                    mediaUri,
                    meta,
                    metaUrl,
                    langCode,
                    playerOption!!,
                    config,
                )

            // Work is keyed by the media URI with KEEP, so a new request for a URI whose work is
            // still pending or running is dropped; a null WorkManager schedules nothing.
            WorkManagerUtil.getWorkManager(appContext)?.apply {
                enqueueUniqueWork(mediaUri.toString(), ExistingWorkPolicy.KEEP, request)
            }
        }
    }
}
