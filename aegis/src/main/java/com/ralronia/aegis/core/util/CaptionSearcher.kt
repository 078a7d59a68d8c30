/*
 * search checks the track and its URL on the caller's thread and reports a missing track or a
 * non-http(s) URL at once. Otherwise one shared daemon thread fetches the file and parses every
 * cue with media3's WebVTT parser. It keeps the groups whose text contains the query, ignoring
 * case. Each outcome is posted to the main looper: a network failure, a parse failure or the list
 * of found cues.
 */
package com.ralronia.aegis.core.util

import android.os.Handler
import android.os.Looper
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.webvtt.WebvttParser
import com.ralronia.aegis.core.network.NetworkClient
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executors

/**
 * Finds the cues of a caption track's WebVTT file that hold a text (any letter case). The file is
 * fetched and read off the main thread, one search after another; the outcome reaches the
 * listener on the main thread.
 */
class CaptionSearcher {

    fun search(track: Caption?, query: String, listener: SubtitleSearchListener) {
        if (track == null) {
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED)
            return
        }
        // A URL that cannot be parsed becomes null, so it gets the same INVALID_FILE_URL error as
        // a scheme such as file.
        val url = try {
            URL(track.url)
        } catch (e: MalformedURLException) {
            null
        }
        if (url == null || (url.protocol != "http" && url.protocol != "https")) {
            listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL)
            return
        }
        val mainHandler = Handler(Looper.getMainLooper())
        searches.execute {
            val response = NetworkClient().get(url)
            val body = response.response
            if (!response.isSuccess || body == null) {
                mainHandler.post { listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR) }
                return@execute
            }
            val found = ArrayList<SubtitleCue>()
            try {
                // The texts of cues shown together are joined with newlines and matched as one.
                // Times are turned from µs to ms, so 2500000 becomes 2500.
                WebvttParser().parse(body.toByteArray(), SubtitleParser.OutputOptions.allCues()) { cues ->
                    val text = cues.cues.joinToString("\n") { it.text ?: "" }
                    if (text.contains(query, ignoreCase = true)) {
                        found.add(SubtitleCue(cues.startTimeUs / 1000, cues.endTimeUs / 1000, text))
                    }
                }
            } catch (e: Exception) {
                mainHandler.post { listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE) }
                return@execute
            }
            mainHandler.post { listener.onResult(found) }
        }
    }

    private companion object {
        /**
         * With a single thread, searches run in the order they were made. As a daemon, a pending
         * search does not keep the process alive.
         */
        val searches = Executors.newSingleThreadExecutor { r -> Thread(r, "caption-search").apply { isDaemon = true } }
    }
}
