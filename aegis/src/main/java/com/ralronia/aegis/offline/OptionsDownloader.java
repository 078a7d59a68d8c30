package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.meta.MetaParseException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.options.OptionsFetcher;
import com.ralronia.aegis.core.session.DownloadSessionManager;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Utility to download {@link DownloadOptions} for a video.
 *
 * A typical workflow using this class:
 *
 * //1
 * OptionsDownloader optionsDownloader = new OptionsDownloader(context);
 *
 * //2
 * optionsDownloader.downloadOptionsWithToken(token, videoId, customPlayerId, callback);
 * // or
 * optionsDownloader.downloadOptionsWithOtp(otp, playbackInfo, customPlayerId, callback);
 *
 * DownloadOptions does not contain the actual video/audio data.
 */
public final class OptionsDownloader {

    public interface Callback {
        void onOptionsReceived(@NonNull DownloadOptions downloadOptions);
        void onOptionsNotReceived(@NonNull ErrorDescription error);
    }

    private final Context context;
    private String customPlayerId;
    private String token;
    private String playbackInfo;
    private String languageCode;
    private MetaFetcher metaFetcher;
    private String videoId;
    private OptionsFetcher optionsFetcher;
    private Callback callback;

    public OptionsDownloader(Context context) {
        this.context = context;
        // The overloads without a locale pass this field, so they reuse the locale of the last
        // request and use "en" only until one is given.
        this.languageCode = "en"; // default to "en"
    }

    /**
     * Responses from the protected "/api/meta/o/" endpoint are validated first, and invalid meta
     * is retried once on "/api/meta/". That URL does not contain "/api/meta/o/", so the retry
     * cannot loop.
     */
    private final MetaFetcher.MetaCallback metaListener = new MetaFetcher.MetaCallback() {
        @Override
        public void onMetaReceived(@NonNull Object tag, int finalResponseCode,
                                   @NonNull String response, long downloadTimeSpent, @NonNull String metaUrl,
                                   @NonNull String locale) {
            boolean isInvalid = false;

            if (metaUrl.contains("/api/meta/o/")){
                try {
                    MetaParser metaParser = new MetaParser(response);

                    // Meta without any track information is treated as invalid
                    if ((metaParser.getTrackGroups() == null || metaParser.getTrackGroups().isEmpty()) &&
                            metaParser.getTracks().isEmpty()) {
                        if (metaParser.getOfflineDetails().isEmpty()) {
                            isInvalid = true;
                        }
                    }

                } catch (MetaParseException e) {
                    isInvalid = true;
                }

                if (isInvalid) {
                    DownloadSessionManager.getInstance().recordInvalidMeta(videoId, "protectedMetaParseError", response);
                    // requestMeta cancels the fetcher that delivered this response before it starts
                    // the retry.
                    requestMeta( videoId, customPlayerId, "/api/meta/");
                    return;
                }
            }

            // cancel previous request, if any
            if (optionsFetcher != null) {
                optionsFetcher.cancel();
            }
            optionsFetcher = new OptionsFetcher();
            // The locale reported with the meta response is used here, not the languageCode field.
            optionsFetcher.fetch(context, playbackInfo, token, response, customPlayerId, locale, callback);
        }

        @Override
        public void onMetaNotReceived(@NonNull Object tag, int finalResponseCode,
                                      @Nullable String meta, @Nullable Throwable error, @NonNull String metaUrl, @NonNull String locale) {
            // 4xx errors default to 5135 for a 404 and 5127 otherwise, and a code parsed from the
            // body replaces that default. Any 5xx gives 5128. Without an HTTP error status, an
            // IOException gives 5129 and anything else gives 5126.
            int errorCode;
            String errorMessage = null;
            if (finalResponseCode >= 400 && finalResponseCode < 500) {
                Pair<Integer, String> errorDetails = CoreUtils.parseErrorResponse(meta);
                errorCode = finalResponseCode == 404 ? 5135 : 5127;
                if (errorDetails.first != null) {
                    errorCode = errorDetails.first;
                }
                if (errorDetails.second != null) {
                    errorMessage = errorDetails.second;
                }
            } else if (finalResponseCode >= 500 && finalResponseCode < 600) {
                errorCode = 5128;
            } else if (error instanceof IOException) {
                errorCode = 5129;
            } else {
                errorCode = 5126;
            }

            // A missing or empty server message is replaced by the stock message for the chosen
            // code.
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = ErrorMessages.getMessage(errorCode);
            }

            dispatchError(new ErrorDescription(errorCode, errorMessage, finalResponseCode));
        }

        @Override
        public void onMetaUrlFailed(@NonNull Object tag, int statusCode, @NonNull String url, boolean isCronetEnable, @NonNull String stackTrace) {

            // This only records the failed attempt; the caller's callback is not invoked here.
            DownloadSessionManager.getInstance().recordMetaFailure(videoId, statusCode, url, isCronetEnable, stackTrace);
        }

    };

    /**
     * Call this to start downloading offline options in the background using an OTP and
     * playbackInfo.
     * <p>
     * If called twice on the same object, the previous request, if any, is aborted and replaced
     * with the new one.
     *
     * @param otp           OTP required to download the options
     * @param playbackInfo  Playback info corresponding to the given OTP
     * @param customPlayerId Optional player id to use. May be {@code null}
     * @param listener      Callback to receive notification of success or failure of the request
     * @see #downloadOptionsWithToken(String, String, String, Callback)
     */
    public void downloadOptionsWithOtp(@NonNull String otp, @NonNull String playbackInfo, String customPlayerId, @NonNull Callback listener) throws IllegalArgumentException {
        try {
            // Parse failures are thrown synchronously as IllegalArgumentException, and the
            // callback is never called for them.
            final String videoId = CoreUtils.getVideoId(playbackInfo);
            fetchOptions(otp, videoId, playbackInfo, customPlayerId, languageCode, listener);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
    }

    /**
     * Call this to start requesting offline options in the background using an OTP and
     * playbackInfo.
     * <p>
     * If called twice on the same object, the previous request, if any, is aborted and replaced
     * with the new one.
     *
     * @param otp           OTP required to download the options
     * @param playbackInfo  Playback info corresponding to the given OTP
     * @param customPlayerId Optional player id to use. May be {@code null}
     * @param locale        Language code to use for the request
     * @param listener      Callback to receive notification of success or failure of the request
     * @see #downloadOptionsWithToken(String, String, String, Callback)
     */
    public void downloadOptionsWithOtp(@NonNull String otp, @NonNull String playbackInfo, String customPlayerId,
                                       @NonNull String locale, @NonNull Callback listener) throws IllegalArgumentException {
        try {
            final String videoId = CoreUtils.getVideoId(playbackInfo);
            fetchOptions(otp, videoId, playbackInfo, customPlayerId, locale, listener);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
    }

    /**
     * Call this to start requesting offline options in the background using a token and videoId.
     * <p>
     * If called twice on the same object, the previous request, if any, is aborted and replaced
     * with the new one.
     *
     * @param token            secure token to download the options
     * @param videoId          videoId of the video
     * @param customPlayerId Optional player id to use. May be {@code null}
     * @param listener         Callback to receive notification of success or failure of the request
     * @see #downloadOptionsWithOtp(String, String, String, Callback)
     */
    public void downloadOptionsWithToken(@NonNull String token, @NonNull String videoId, String customPlayerId, @NonNull Callback listener) throws IllegalArgumentException {
        try {
            // Parse failures are thrown synchronously as IllegalArgumentException, and the
            // callback is never called for them.
            final String playbackInfo = CoreUtils.createPlaybackInfo(videoId);
            fetchOptions(token, videoId, playbackInfo, customPlayerId, languageCode, listener);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
    }

    /**
     * Call this to start requesting offline options in the background using a token and videoId.
     * <p>
     * If called twice on the same object, the previous request, if any, is aborted and replaced
     * with the new one.
     *
     * @param token            secure token to download the options
     * @param videoId          videoId of the video
     * @param customPlayerId Optional player id to use. May be {@code null}
     * @param locale           Language code to use for the request
     * @param listener         Callback to receive notification of success or failure of the request
     * @see #downloadOptionsWithOtp(String, String, String, Callback)
     */
    public void downloadOptionsWithToken(@NonNull String token, @NonNull String videoId, String customPlayerId,
                                         @NonNull String locale, @NonNull Callback listener) throws IllegalArgumentException {
        try {
            final String playbackInfo = CoreUtils.createPlaybackInfo(videoId);
            fetchOptions(token, videoId, playbackInfo, customPlayerId, locale, listener);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
    }

    /**
     * Stores the request parameters and starts loading the offline meta
     */
    private void fetchOptions(String token, String videoId, String playbackInfo, String customPlayerId, String locale, Callback callback) {
        // metaListener reads these fields when responses arrive, so they must be stored before the
        // request starts and are overwritten by every later call.
        this.token = token;
        this.callback = callback;
        this.customPlayerId = customPlayerId;
        this.playbackInfo = playbackInfo;
        this.languageCode = locale;
        this.videoId = videoId;

        // The protected endpoint is always tried first; the plain endpoint is used only after
        // invalid meta.
        requestMeta(videoId, customPlayerId, "/api/meta/o/");
    }

    /**
     * Cancels any pending download requests and removes the listener
     */
    public void cancel() {
        // dispatchError drops errors once callback is null.
        callback = null;
        if (metaFetcher != null) {
            metaFetcher.cancel();
        }
        if (optionsFetcher != null) {
            optionsFetcher.cancel();
        }
    }

    private void requestMeta(String videoId, String customPlayerId, String suffixUrl) {
        // cancel previous request if any
        if (metaFetcher != null) metaFetcher.cancel();

        metaFetcher = new MetaFetcher(context);
        MetaFetcher fetcher = metaFetcher;
        // The lambda reads the languageCode field when it runs on the main thread, so it uses the
        // value current then; it fetches with this request's fetcher, which cancel() or a later
        // request cancels.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // For example, suffix "/api/meta/o/", videoId "abc" and player "p1" give a path ending
            // in "/api/meta/o/abc/player/p1".
            String baseUrl = "https://dev.video-platform.example" + suffixUrl + videoId;
            if (customPlayerId != null && !customPlayerId.isEmpty()) {
                baseUrl = baseUrl + ("/player/" +  customPlayerId);
            }
            fetcher.fetch(baseUrl, languageCode, new Object(), metaListener);
        });
    }

    private void dispatchError(ErrorDescription errDesc) {
        if (callback != null) {
            callback.onOptionsNotReceived(errDesc);
        }
    }
}
