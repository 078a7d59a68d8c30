package com.ralronia.aegis.core.options;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParseException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Makes the {@link DownloadOptions} of a video from its meta and hands them to the callback on the
 * main thread.
 */
public class OptionsFetcher {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The options offer every track of the meta. Meta or playbackInfo that can't be read ends in
     * onOptionsNotReceived with 3100.
     */
    public void fetch(Context context, String playbackInfo, String token, String metaResponse,
                      String customPlayerId, String locale, OptionsDownloader.Callback callback) {
        mainHandler.post(() -> {
            try {
                String mediaId = CoreUtils.getVideoId(playbackInfo);
                List<Track> tracks = new MetaParser(metaResponse).getTracks();
                callback.onOptionsReceived(new DownloadOptions(mediaId, tracks.toArray(new Track[0]),
                        playbackInfo, token, customPlayerId, locale, metaResponse));
            } catch (MetaParseException | JSONException | UnsupportedEncodingException e) {
                callback.onOptionsNotReceived(new ErrorDescription(3100, ErrorMessages.getMessage(3100), -1));
            }
        });
    }

    /** The callback of the fetch in progress is not told. */
    public void cancel() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
