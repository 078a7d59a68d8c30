/*
 * Pre-caches the opening part of a DASH or HLS stream into a shared media3 cache from a
 * WorkManager job, and in parallel downloads a poster image and records it in DownloadStore.
 * buildRequest keeps the cache factory and Config in companion fields and packs the remaining
 * arguments into the request's input Data. doWork reads them back, picks a downloader from the
 * manifest's extension and launches the download and poster coroutines on scope. It then completes
 * and joins the SupervisorJob to wait for both. The video download is cut off once
 * Config.cacheSize megabytes have arrived, and onStopped cancels scope.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralronia.aegis.core.download.CacheDirectories
import com.ralronia.aegis.core.files.PosterDownloader
import com.ralronia.aegis.core.storage.DownloadStore
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.cache.Config
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    private val logTag = "VideoPreloadWorker"
    /**
     * SupervisorJob keeps a failing poster coroutine from cancelling the download coroutine, and
     * the reverse. doWork waits for both before it reports its result.
     */
    private val job = SupervisorJob()
    /**
     * Every coroutine here runs on the IO dispatcher as a child of job, so cancelling scope
     * reaches both tasks and joining job waits for both.
     */
    private val scope = CoroutineScope(job + Dispatchers.IO)

    /**
     * These fields live for the whole process and are shared by every worker instance, so each
     * buildRequest call overwrites the values that requests already queued will read.
     */
    companion object {
        private lateinit var cache: SimpleCache
        // A default Config is used when doWork runs in a process where buildRequest was never
        // called.
        private var config: Config = Config()
        private lateinit var cacheDataSourceFactory: CacheDataSource.Factory

        /**
         * A request that WorkManager runs again after the process restarted finds no factory set
         * by buildRequest; it gets the shared cache's.
         */
        private fun ensureCacheDataSourceFactory(context: Context) {
            // The isInitialized check keeps a factory already set by buildRequest and avoids
            // reading an uninitialized lateinit.
            if (!::cacheDataSourceFactory.isInitialized) {
                cacheDataSourceFactory = CacheDirectories.getCacheDataSourceFactory(context)
            }
        }

        // Call this before enqueuing, because Data carries only simple values and the factory and
        // config travel through static fields instead. Captions are flattened into three parallel
        // arrays indexed alike, so two captions give three arrays of length 2.
        fun buildRequest(
            cacheDataSourceFactory: CacheDataSource.Factory,
            cache: SimpleCache,
            mediaId: String,
            manifestUri: Uri,
            metaData: String,
            metaUrl: String,
            languageCode : String,
            playerOption: PlayerOption,
            config: Config
        ): OneTimeWorkRequest {
            this.cache = cache
            this.cacheDataSourceFactory = cacheDataSourceFactory
            this.config = config

            val urls = mutableListOf<String>()
            val labels = mutableListOf<String>()
            val langs = mutableListOf<String>()

            // With null captions the three arrays stay empty.
            playerOption.captions?.forEach {
                urls.add(it.url)
                labels.add(it.label)
                langs.add(it.lang)
            }

            // Only the first poster is used, and a null or empty list yields "", which later means
            // no poster task is started.
            val posterUrl : String = playerOption.posters?.run {
                if(isNotEmpty()) {
                    get(0).url
                } else {
                    ""
                }
            } ?:""
            // These keys must match the ones doWork reads.
            val data = Data.Builder()
                .putString("manifest_uri", manifestUri.toString())
                .putStringArray("caption_urls", urls.toTypedArray())
                .putStringArray("caption_labels", labels.toTypedArray())
                .putStringArray("caption_langs", langs.toTypedArray())
                .putString("meta_data", metaData)
                .putString("meta_url", metaUrl)
                .putString("media_id", mediaId)
                .putString("language_code", languageCode)
                .putBoolean("audio_only", playerOption.audioOnly)
                .putString("poster_url", posterUrl)
                .build()

            return OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java)
                .setInputData(data)
                .build()
        }
    }

    /**
     * Cancelling scope cancels both child coroutines, so the join in doWork stops waiting.
     */
    override fun onStopped() {
        super.onStopped()
        scope.cancel()
    }

    /**
     * Returns failure when the manifest is missing or any exception is thrown here. Errors inside
     * the download coroutine are caught and logged there, so those still end in success.
     */
    override fun doWork(): Result {
        try {
            val manifestUri = inputData.getString("manifest_uri")
            val captionUrls = inputData.getStringArray("caption_urls")
            val captionLabels = inputData.getStringArray("caption_labels")
            val captionLangs = inputData.getStringArray("caption_langs")
            val posterUrl  = inputData.getString("poster_url")
            val metaData = inputData.getString("meta_data")
            val metaUrl = inputData.getString("meta_url")
            val mediaId = inputData.getString("media_id")
            val languageCode = inputData.getString("language_code")
            val audioOnly = inputData.getBoolean("audio_only", false)

            if (manifestUri == null) {
                return Result.failure()
            }

            val mimeType = resolveMimeType(manifestUri.toString())
            val contentSizeInMB = config.cacheSize
            ensureCacheDataSourceFactory(applicationContext)
            // A null mediaId, metaData or metaUrl throws at the !!, and the catch below turns that
            // into failure.
            startPreload(
                contentSizeInMB,
                mediaId!!, metaData!!, metaUrl!!, languageCode,
                posterUrl,
                manifestUri, captionUrls,
                captionLabels, captionLangs, audioOnly, mimeType
            )
            // A SupervisorJob never completes on its own, so join would wait forever without
            // complete(). After complete(), join returns once every child has finished.
            runBlocking {
                job.complete()
                job.join()
            }

            return Result.success()
        } catch (e: Exception) {
            return Result.failure()
        }
    }

    /**
     * Only the URL's end is matched. "a.MPD" gives MPD, but "a.m3u8?t=1" gives VIDEO_UNKNOWN.
     */
    private fun resolveMimeType(manifestUrl: String): String = when {
        manifestUrl.endsWith(".mpd", ignoreCase = true) -> MimeTypes.APPLICATION_MPD
        manifestUrl.endsWith(".m3u8", ignoreCase = true) -> MimeTypes.APPLICATION_M3U8
        else -> MimeTypes.VIDEO_UNKNOWN
    }

    /**
     * Builds one VTT subtitle configuration per URL, taking the label and language at the same
     * index. If the arrays differ in length, the exception is caught and the item comes back
     * without subtitles.
     */
    private fun attachSubtitles(
        captionUrls: Array<String>?,
        captionLabels: Array<String>?,
        captionLangs: Array<String>?,
        mediaItem: MediaItem
    ): MediaItem {
        return try {
            val subtitleList = mutableListOf<MediaItem.SubtitleConfiguration>()
            captionUrls?.forEachIndexed { index, _ ->
                val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(captionUrls[index]))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(captionLangs?.get(index))
                    .setLabel(captionLabels?.get(index))
                    .build()
                subtitleList.add(subtitle)
            }
            // Replaces any subtitle configurations the item already had.
            mediaItem.buildUpon().setSubtitleConfigurations(subtitleList).build()
        } catch (e: Exception) {
            mediaItem
        }
    }

    /**
     * Returns as soon as the coroutine is launched; the actual work runs on scope.
     */
    private fun startPreload(
        contentSizeInMb: Long, mediaId: String, metaData: String,
        metaUrl: String,
        languageCode: String?,
        posterUrl: String?,
        manifestUrl: String?, captionUrls: Array<String>?,
        captionLabels: Array<String>?, captionLangs: Array<String>?, isAudioOnly: Boolean, mimeType: String
    ) {
        // Converts megabytes to bytes, so 50 gives 52,428,800.
        val bytesToDownload = contentSizeInMb * 1024 * 1024
        manifestUrl ?: return
        try {
            val uri = Uri.parse(manifestUrl)
            uri ?: return
            scope.launch {
                var mediaItem = MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(mimeType)
                    .build()

                // Subtitles are attached only when at least one caption URL is present.
                if (!captionUrls.isNullOrEmpty())
                    mediaItem = attachSubtitles(captionUrls, captionLabels, captionLangs, mediaItem)

                // Only .mpd manifests use DashDownloader; every other type, VIDEO_UNKNOWN
                // included, takes the HLS path.
                if (mimeType == MimeTypes.APPLICATION_MPD) {
                    val downloader = DashDownloader.Factory(cacheDataSourceFactory).create(mediaItem)
                    // The poster task is started before download() blocks this coroutine, so the
                    // two run side by side.
                    posterUrl?.let {
                        if (it.isNotEmpty()) {
                            startPreloadTask(applicationContext, it, mediaId, metaUrl, languageCode, metaData)
                        }
                    }
                    try {
                        // download() runs until done or cancelled. The listener cancels it once
                        // bytesDownloaded reaches the budget, e.g. 52,428,800, and any exception
                        // that follows is caught below.
                        downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            if (bytesDownloaded >= bytesToDownload) {
                                downloader.cancel()
                            }
                        }
                    } catch (e: Exception) {
                        Log.d(logTag, "$e")
                    }
                } else {
                    val downloader = HlsDownloader.Factory(cacheDataSourceFactory).create(mediaItem)
                    posterUrl?.let {
                        if (it.isNotEmpty()) {
                            startPreloadTask(applicationContext, it, mediaId, metaUrl, languageCode, metaData)
                        }
                    }
                    try {
                        downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            if (bytesDownloaded >= bytesToDownload) {
                                downloader.cancel()
                            }
                        }
                    }
                    catch (e: Exception) {
                        // The HLS path logs the full stack trace at error level, while the DASH
                        // path logs only the message at debug level.
                        Log.e(logTag, Log.getStackTraceString(e))
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(logTag, "$e")
        }
    }

    private fun startPreloadTask(context: Context, posterUrl: String , mediaId: String, metaUrl: String, languageCode: String?, metaData: String){
        // to avoid blocking
        scope.launch {
            val db = DownloadStore.getInstance(context.applicationContext)
            val localPosterPath = downloadPoster(context.applicationContext, posterUrl, mediaId)
            if(localPosterPath!= null) {
                // The store is capped by clearing it first. A count of 11 is cleared and leaves 1
                // entry after the insert, while a count of 10 grows to 11.
                val posterCount = db.getCount()
                if(posterCount>10){
                    db.clear(context.applicationContext)
                }
                // Entries are inserted only when the poster file exists on disk.
                db.insert(mediaId, posterUrl, localPosterPath, metaUrl, languageCode, metaData)
            }
        }

    }

    /**
     * Saves the poster to posters/<last path segment> under the base directory, so
     * ".../img/abc.jpg" becomes posters/abc.jpg. Two URLs ending in the same name share one file.
     * It waits up to 30 s for the listener and returns the path only if the file exists, otherwise
     * null.
     */
    private suspend fun downloadPoster(context: Context, posterUrl: String, mediaId: String): String? {
        val filePath = withContext(Dispatchers.IO) {
            File(
                CacheDirectories.getBaseDir(context),
                "posters/${Uri.parse(posterUrl).lastPathSegment}"
            ).absolutePath
        }

        // withTimeoutOrNull returns null only on timeout, which ends the function with null.
        withTimeoutOrNull(30 * 1000L) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val downloader = PosterDownloader()
                // The isActive check avoids resuming a continuation that was already resumed or
                // was cancelled by the timeout.
                downloader.setListener { if(continuation.isActive) continuation.resume(Unit) }
                downloader.download(posterUrl, filePath, mediaId)
            }
        } ?: run {
            Log.w(logTag, "poster download timed out for $mediaId")
            return null
        }

        // The listener firing is not taken as success on its own; the file must exist for the path
        // to be returned.
        return withContext(Dispatchers.IO) {
            if(File(filePath).exists()) filePath else null
        }
    }
}
