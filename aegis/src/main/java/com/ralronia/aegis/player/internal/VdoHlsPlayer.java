/*
 * Fetches base64-encoded JSON metadata for an HLS stream on a background HandlerThread, then
 * builds and prepares an ExoPlayer on the main thread to play the URL that metadata names. Control
 * runs from initialize() to fetchMeta() on the network thread, which posts M_START, and then to
 * startPlayer() on the main thread. ExoPlayer state changes and errors are turned into messages on
 * mainHandler, and handleMessage() passes them to the app's listeners and sends analytics events
 * through the SessionHandler. The shared flags initDone, readyReported and released keep
 * initialization reported once and stop a player from being started after release().
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ralronia.aegis.clipstat.ClipStat;
import com.ralronia.aegis.clipstat.SessionHandler;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VdoHlsPlayer implements Handler.Callback, VdoPlayerInternal {

    private Context context;
    /**
     * Set by fetchMeta() on the network thread and read by startPlayer() on the main thread; it
     * stays null until the meta call succeeds.
     */
    private String mediaUrl;
    private String mediaId;
    private String mediaTitle;
    private String mediaPoster;
    /**
     * Converted from the server's whole-second "duration" string, so "90" becomes 90000.
     */
    private int mediaDurationMs;

    private VdoPlayer.VdoInitParams initParams;
    private String otp;
    /**
     * Together with resumeTime, set by initialize() and read once, on the first READY state, to
     * decide whether to seek back to an earlier position.
     */
    private boolean initRestore = false;
    private int resumeTime = 0;
    private VdoPlayer.OnInitializationListener initListener;
    private VdoPlayer.OnPlaybackEventListener playbackListener;
    private VdoPlayerFragment.OverlaysInfoListener overlaysListener;

    private SurfaceView surfaceView;
    private ExoPlayer player;
    private ExoPlayer.EventListener playerListener;
    private AdaptiveMediaSourceEventListener mediaSourceListener;

    private Handler mainHandler;
    private Handler networkHandler;
    private HandlerThread networkThread;

    private SessionHandler sessionHandler;
    /**
     * Makes the first STATE_READY the only one that reports initialization, starts progress
     * updates and applies the resume seek.
     */
    private boolean readyReported = false;
    /**
     * Set when initialization succeeds or first fails. Later failures are then routed as playback
     * errors, or dropped if they are duplicate init failures.
     */
    private boolean initDone = false;
    /**
     * Checked by M_START so that a meta fetch finishing after release() does not create a new
     * player.
     */
    private boolean released = false;

    /**
     * The raw decoded meta JSON, kept so that the gotMeta and initError events can carry it; it
     * stays null if the meta call never succeeded.
     */
    private String meta;

    /**
     * Static, so every instance shares one manager and one cookie store. ACCEPT_ORIGINAL_SERVER
     * keeps only cookies whose domain matches the server that sent them.
     */
    private static final CookieManager cookieManager;
    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }


    // ------------------------------------------------------------------------------------------ //
    // internal and listener implementations

    /**
     * Periodically runs on UI thread to fetch current playback position and buffered position
     * and report to listener.
     */
    private Runnable progressRunnable = new Runnable() {
        // The last values passed to the listener, so that onProgress and onBufferUpdate fire only
        // on change; both start at 0, so an unchanged 0 is never reported.
        private int lastPosition = 0, lastBuffer = 0;
        @Override
        public void run() {
            // Any exception from the listener or the player is logged and swallowed, so the
            // rescheduling below still runs and updates continue.
            if (playbackListener != null) try {
                // report values if they've changed since last time
                int currentPosition = getCurrentTime();
                int bufferPosition = getBufferTime();
                if (currentPosition != lastPosition) {
                    playbackListener.onProgress(currentPosition);
                }
                if (bufferPosition != lastBuffer) {
                    playbackListener.onBufferUpdate(bufferPosition);
                }
                lastPosition = currentPosition;
                lastBuffer = bufferPosition;
            } catch (Exception e) {
                VdoUtils.Logd(LOGTAG, Log.getStackTraceString(e));
            }
            // Reschedules itself every 500 ms even when no listener is set. Only STATE_ENDED and
            // cleanUp() remove it from the queue.
            mainHandler.postDelayed(progressRunnable, 500);
        }
    };



    /**
     * Callback used by ClipStat session handler for beat info update.
     * Falls back to a constant beat if generating the beat fails.
     */
    private SessionHandler.BeatCallback beatCallback = new SessionHandler.BeatCallback() {
        @Override
        public String getBeat() {
            try {
                return beatInfo();
            } catch (Exception e) {
                Log.e(LOGTAG, Log.getStackTraceString(e));
                // Same keys as beatInfo() with every value zero and an empty frames array, so the
                // session still receives a beat of the expected shape.
                return "{\"t\":0,\"pT\":0,\"bL\":0,\"st\":0,\"tP\":0,\"tC\":0,\"iS\":0,\"iB\":0,\"vo\":0,\"frames\":[]}";
            }
        }
    };

    /**
     * Default event listener for exoplayer.
     * See {@link ExoPlayer.EventListener} and inline comments.
     */
    private ExoPlayer.EventListener defaultPlayerListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            /* not interested */
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            /* not interested */
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            VdoUtils.Logd(LOGTAG, "loading " + isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Each case only posts messages to mainHandler; listeners and analytics run later,
            // when handleMessage() processes them in order.
            VdoUtils.Logd(LOGTAG, "state changed: " + playWhenReady + " "+ stateName(playbackState));

            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    // buffering or initial buffer after prepare (before playback)
                    mainHandler.obtainMessage(M_BUFFERING, 1, 0).sendToTarget();
                    break;

                case ExoPlayer.STATE_READY:
                    // playback possible
                    if (!readyReported) {
                        readyReported = true;
                        // arg1 carries the restore flag (1 for a restored session), which
                        // handleMessage() turns back into the boolean passed to
                        // onInitializationSuccess.
                        mainHandler.obtainMessage(M_INITIALIZED, initRestore?1:0, 0).sendToTarget();
                        mainHandler.post(progressRunnable);
                        // For example, a restore with resumeTime 30000 seeks to 30000 ms and sends
                        // a seekStart event with target 30. A resumeTime of 0 skips the seek.
                        if (initRestore && resumeTime>0) {
                            VdoUtils.Logd(LOGTAG, "restore to " + resumeTime);
                            seekTo(resumeTime);
                        }
                    }
                    // Sent on every READY state, not only the first. After a seek or rebuffer the
                    // listener can therefore get onPlaying or onPaused again, followed by the
                    // bufferStop below.
                    if (!playWhenReady) {
                        mainHandler.obtainMessage(M_PAUSED).sendToTarget();
                    } else {
                        mainHandler.obtainMessage(M_PLAYING).sendToTarget();
                    }
                    // ready means buffering, if any, is over
                    mainHandler.obtainMessage(M_BUFFERING, 0,0).sendToTarget();
                    break;

                case ExoPlayer.STATE_ENDED:
                    // stopped
                    mainHandler.removeCallbacks(progressRunnable);
                    mainHandler.obtainMessage(M_STOPPED).sendToTarget();
                    break;

                // With no break, STATE_IDLE falls through to the default branch and is logged with
                // the "unexpected state" message.
                case ExoPlayer.STATE_IDLE:
                    // idle is only logged

                default:
                    VdoUtils.Logd(LOGTAG, "unexpected state : " + stateName(playbackState));
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String errorType;
            Exception errorCause = null;
            String errorUrl = null;
            int errorResponseCode = -1;
            // Only source errors carry a URL or HTTP status. For the other types the URL stays
            // null and the status stays -1.
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                errorType = "source";
                errorCause = error.getSourceException();
                try {
                    if (errorCause instanceof HttpDataSource.HttpDataSourceException) {
                        HttpDataSource.HttpDataSourceException cause =
                                (HttpDataSource.HttpDataSourceException) errorCause;
                        // An InvalidResponseCodeException passes both instanceof checks, so it
                        // contributes both the URL and the response code.
                        errorUrl = cause.dataSpec.uri.toString();
                    }
                    if (errorCause instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException cause =
                                (HttpDataSource.InvalidResponseCodeException) errorCause;
                        errorResponseCode = cause.responseCode;
                    }
                } catch (Exception e) {
                    VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
                }
            } else if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                errorType = "renderer";
                errorCause = error.getRendererException();
            } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                errorType = "unexpected";
                errorCause = error.getUnexpectedException();
            } else {
                errorType = "unexpected";
            }

            // The stack trace of the cause, not its message, goes into the response field, and a
            // missing cause becomes "NA".
            ErrorInfo errorInfo = new ErrorInfo(errorType,
                    errorResponseCode, errorUrl,
                    errorCause!=null? Log.getStackTraceString(errorCause): null);
            VdoUtils.Loge(LOGTAG, "epError: " + errorInfo.toString()
                    +"--"+ Log.getStackTraceString(error));

            // For example, a 403 on a URL containing "m3u8" maps to NOT_PREPARED_FOR_MOBILE, while
            // a 404 on the same URL or a 403 on a segment maps to INTERNAL_ERROR. ErrorInfo turns
            // a null URL into "NA", so the contains check is what decides.
            boolean playlistForbidden = errorInfo.url != null && errorInfo.url.contains("m3u8")
                    && errorInfo.statusCode == HttpURLConnection.HTTP_FORBIDDEN;
            VdoPlayer.InitializationResult sdkReason = playlistForbidden ?
                    VdoPlayer.InitializationResult.NOT_PREPARED_FOR_MOBILE :
                    VdoPlayer.InitializationResult.INTERNAL_ERROR;

            // handleMessage() decides on M_EXO_ERROR whether this becomes an init failure or a
            // playback error, depending on whether initialization has already finished.
            mainHandler.obtainMessage(M_EXO_ERROR, new InitFailure(sdkReason, errorInfo)).sendToTarget();

        }

        @Override
        public void onPositionDiscontinuity() {
            /* not implemented */
        }
    };

    /**
     * Default event listener for media sources.
     * See {@link AdaptiveMediaSourceEventListener} and inline comments.
     */
    private AdaptiveMediaSourceEventListener defaultMediaSourceListener = new AdaptiveMediaSourceEventListener() {
        @Override
        public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType,
                Format trackFormat,
                int trackSelectionReason, Object trackSelectionData,
                long mediaStartTimeMs, long mediaEndTimeMs,
                long elapsedRealtimeMs) {
            VdoUtils.Logd(LOGTAG, "start " + dataSpec.toString());
        }

        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType,
                Format trackFormat,
                int trackSelectionReason, Object trackSelectionData,
                long mediaStartTimeMs, long mediaEndTimeMs,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            /* not interested */
        }

        @Override
        public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType,
                Format trackFormat,
                int trackSelectionReason, Object trackSelectionData,
                long mediaStartTimeMs, long mediaEndTimeMs,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            VdoUtils.Logd(LOGTAG, "load cancelled " + dataSpec.toString() + "\ntype " + dataType +
                    ", trackType " + trackType);
        }

        @Override
        public void onLoadError(DataSpec dataSpec, int dataType, int trackType,
                Format trackFormat,
                int trackSelectionReason, Object trackSelectionData,
                long mediaStartTimeMs, long mediaEndTimeMs,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                IOException error, boolean wasCanceled) {
            VdoUtils.Loge(LOGTAG, "load error " + dataSpec.toString()
                    + "\ntype " + dataType + ", trackType " + trackType + ", canc " + wasCanceled);
        }

        @Override
        public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
            /* not implemented */
        }

        @Override
        public void onDownstreamFormatChanged(int trackType, Format trackFormat,
                int trackSelectionReason, Object trackSelectionData,
                long mediaTimeMs) {
            /* not interested */
        }
    };

    // for debug
    private String stateName(int state) {
        switch (state) {
            case ExoPlayer.STATE_IDLE: return "STATE_IDLE";
            case ExoPlayer.STATE_BUFFERING: return "STATE_BUFFERING";
            case ExoPlayer.STATE_READY: return "STATE_READY";
            case ExoPlayer.STATE_ENDED: return "STATE_ENDED";
            default: return "STATE_UNKNOWN";
        }
    }



    // ------------------------------------------------------------------------------------------ //
    // constructor

    public VdoHlsPlayer(Context context, SurfaceView playerView, SessionHandler csHandler) {
        this.context = context;
        surfaceView = playerView;
        // Bound to the main looper and to this object's handleMessage(), so every posted message
        // and runnable runs on the UI thread whatever thread posted it.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        playerListener = defaultPlayerListener;
        mediaSourceListener = defaultMediaSourceListener;
        // Started at once and stopped only by cleanUp(). The meta request and the annotation
        // parsing run on this thread.
        networkThread = new HandlerThread("VdoHls:NetworkThread");
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
        sessionHandler = csHandler;
        // Registers the beat generator with the session at construction, before any player exists.
        // That is why beatInfo() has to cope with a null player.
        sessionHandler.setBeatCallback(beatCallback);
    }



    // ------------------------------------------------------------------------------------------ //
    // external interface

    /**
     * Initializes and starts playback.
     *
     * Calls net method - needs to be done on a separate thread.
     * Results are reported to the initialization listener.
     *
     * @param listener receives the initialization result
     * @param initParams holds the initializing options
     * @param resumeTime video position in milliseconds to restore to
     * @param initRestore whether this initialization restores an earlier playback
     */
    @Override
    public void initialize(final VdoPlayer.OnInitializationListener listener,
            VdoPlayer.VdoInitParams initParams, int resumeTime,
            boolean initRestore) {
        this.initListener = listener;
        this.initParams = initParams;
        this.otp = initParams.otp;
        this.initRestore = initRestore;
        this.resumeTime = resumeTime;
        // Installed before the network task is posted, so the meta request and the cookies stored
        // from its response go through the default handler.
        setupCookieHandler();

        // network call - needs to be done on separate thread
        networkHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success fetchMeta() posts M_START itself, and on a non-200 response it
                    // posts M_INIT_FAILED, so only thrown exceptions are handled here.
                    fetchMeta(otp);

                } catch (IOException e) {
                    VdoUtils.Logd(LOGTAG, "meta data error: " + Log.getStackTraceString(e));
                    VdoPlayer.InitializationResult sdkReason =
                            VdoPlayer.InitializationResult.ERROR_GETTING_META;
                    ErrorInfo errorInfo = new ErrorInfo("IOException",
                            -1, null, e.getMessage());
                    mainHandler.obtainMessage(M_INIT_FAILED,
                            new InitFailure(sdkReason, errorInfo)).sendToTarget();

                } catch (JSONException | IllegalArgumentException e) {
                    // IllegalArgumentException also covers a malformed base64 body and a
                    // non-numeric duration (NumberFormatException). All of them report
                    // ERROR_PARSING_META.
                    VdoUtils.Logd(LOGTAG, "meta data error: " + Log.getStackTraceString(e));
                    VdoPlayer.InitializationResult sdkReason =
                            VdoPlayer.InitializationResult.ERROR_PARSING_META;
                    ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(),
                            -1, null, e.getMessage());
                    mainHandler.obtainMessage(M_INIT_FAILED,
                            new InitFailure(sdkReason, errorInfo)).sendToTarget();
                }
            }
        });
    }

    /**
     * Cleans up the object and associated resources.
     * Should be called before disposing off the object.
     */
    @Override
    public void cleanUp() {
        // Nulling the listeners turns later callbacks into no-ops through their null checks. The
        // player itself is not released here; release() does that.
        context = null;
        initListener = null;
        playbackListener = null;
        overlaysListener = null;
        surfaceView = null;
        playerListener = null;
        defaultPlayerListener = null;
        mediaSourceListener = null;
        defaultMediaSourceListener = null;
        beatCallback = null;

        if (sessionHandler != null) {
            sessionHandler.close();
        }

        // The pending runnable is removed before the field is nulled, because removeCallbacks
        // needs the same instance that was posted.
        mainHandler.removeCallbacks(progressRunnable);
        progressRunnable = null;

        // After the looper quits, tasks posted to networkHandler are no longer run, so
        // initialize() cannot fetch meta again on this instance.
        networkThread.quit();
    }

    /**
     * Sets a listener for video annotations information.
     */
    @Override
    public void setOverlaysInfoListener(VdoPlayerFragment.OverlaysInfoListener listener) {
        overlaysListener = listener;
    }

    /**
     * Gets current position.
     */
    @Override
    public int getCurrentTime() {
        // checking if player is initialized
        if (player != null) {
            // ExoPlayer positions are long milliseconds; the cast to int is enough for positions
            // up to about 24 days.
            return (int) player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Gets buffered position.
     */
    @Override
    public int getBufferTime() {
        return 0;
    }

    /**
     * Gets duration.
     */
    @Override
    public int getDuration() {
        if (player != null) {
            return (int) player.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            // Returns the play-when-ready intent rather than actual playback, so this is true
            // while the player is buffering.
            return player.getPlayWhenReady();
        }
        return false;
    }

    @Override
    public boolean isStopped() {
        if (player != null) {
            return player.getPlaybackState() == ExoPlayer.STATE_ENDED;
        }
        return false;
    }

    /**
     * Pauses video playback.
     */
    @Override
    public void pause() {
        // The pause event is sent even when no player exists yet, as long as a session handler is
        // set.
        if (player != null) player.setPlayWhenReady(false);
        try {
            sendSimpleEvent("pause");
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Plays video if paused.
     */
    @Override
    public void play() {
        if (player != null) player.setPlayWhenReady(true);
        try {
            sendSimpleEvent("play");
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Instructs the player to restart and play.
     * Will restart playback if already in a stopped state.
     */
    @Override
    public void restart() {
        rewind();
    }

    /**
     * Releases all resources.
     */
    @Override
    public void release() {
        released = true;
        if (player != null) {
            player.release();
        }
    }

    /**
     * Seeks to start.
     */
    @Override
    public void rewind() {
        if (player != null) {
            player.seekToDefaultPosition();
            player.setPlayWhenReady(true);
            // restart progress updates
            mainHandler.post(progressRunnable);
        }
    }

    /**
     * Seeks video playback to specified time.
     * @param timeInMillis position in milliseconds to seek to.
     */
    @Override
    public void seekTo(int timeInMillis) {
        // Integer division sends whole seconds to analytics, so a seek to 1999 ms reports a target
        // of 1.
        if (player != null) player.seekTo(timeInMillis);
        try {
            sendSeekEvent(true, timeInMillis/1000);
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Sets listener for playback events.
     */
    @Override
    public void setOnPlaybackEventListener(VdoPlayer.OnPlaybackEventListener listener) {
        playbackListener = listener;
    }

    @Override
    public void stop() {
        // Calling pause() first means a session sees a "pause" event and then a "stop" event.
        pause();
        if (player != null) player.stop();
        try {
            sendSimpleEvent("stop");
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean switchBitrate(int targetBitrate) {
        return false;
    }

    @Override
    public int[] getAvailableBitrates() {
        return new int[0];
    }

    @Override
    public void setBitrateEventListener(VdoPlayer.BitrateEventListener listener) {
        // not implemented
    }


    // ------------------------------------------------------------------------------------------ //
    // main handler

    // messages sent to main handler
    private static final int M_INITIALIZED = 1;
    /**
     * Codes 1 to 7 drive listener callbacks. 51 and 52 are internal steps that re-post as other
     * codes, and they are kept apart from the lower range.
     */
    private static final int M_INIT_FAILED = 2;
    private static final int M_PLAYING = 3;
    private static final int M_PAUSED = 4;
    private static final int M_BUFFERING = 5;
    private static final int M_STOPPED = 6;
    private static final int M_PLAYBACK_ERROR = 7;
    private static final int M_START = 51;
    private static final int M_EXO_ERROR = 52;

    /**
     * For use with {@link #M_INIT_FAILED} and {@link #M_EXO_ERROR}.
     */
    private static class InitFailure {
        /**
         * Pairs the SDK-level result given to the init listener with the detailed ErrorInfo sent
         * to analytics and to the error log.
         */
        final VdoPlayer.InitializationResult result;
        final ErrorInfo error;
        InitFailure(VdoPlayer.InitializationResult result, ErrorInfo error) {
            this.result = result;
            this.error = error;
        }
    }

    /**
     * For use with {@link #M_PLAYBACK_ERROR}.
     */
    private static class ErrorInfo {
        /**
         * "source", "renderer" or "unexpected" for player errors, and other labels for meta and
         * start failures. M_PLAYBACK_ERROR checks this name for "source".
         */
        final String name;
        final int statusCode;
        final String url;
        final String response;
        ErrorInfo(String name, int statusCode, String url, String response) {
            this.name = name;
            this.statusCode = statusCode;
            // A null URL or response is stored as "NA", so events and logs never hold null for
            // these fields.
            this.url = url==null? "NA": url;
            this.response = response==null?"NA": response;
        }
        @Override
        public String toString() {
            return "name = " + name + ", statusCode = " + statusCode + ", url = " + url
                    + ", response = " + response;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case M_INITIALIZED:
                // initDone is set before the listener runs, so an error posted during or after
                // success is treated as a playback error.
                initDone = true;
                boolean restored = msg.arg1==1;
                handleInitSuccess(restored);
                return true;

            case M_INIT_FAILED:
                // Only the first failure reaches the listener. For example, a start failure
                // followed by an exo error posts M_INIT_FAILED twice, and the second one is
                // dropped.
                if (!initDone) {
                    initDone = true;
                    InitFailure initFailure = (InitFailure) msg.obj;
                    handleInitFailure(initFailure.result, initFailure.error);
                }
                return true;

            case M_PLAYING:
                handlePlaying();
                return true;

            case M_PAUSED:
                handlePaused();
                return true;

            case M_BUFFERING:
                boolean bufferStart = msg.arg1==1;
                handleBuffering(bufferStart);
                return true;

            case M_STOPPED:
                handleStopped();
                return true;

            case M_PLAYBACK_ERROR:
                ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                // Only source errors, which come from loading, map to NETWORK_ERROR; renderer and
                // unexpected errors map to INTERNAL_ERROR.
                VdoPlayer.PlaybackErrorReason playerReason =
                        errorInfo.name.equalsIgnoreCase("source")?
                                VdoPlayer.PlaybackErrorReason.NETWORK_ERROR:
                                VdoPlayer.PlaybackErrorReason.INTERNAL_ERROR;
                handlePlaybackError(playerReason, errorInfo);
                return true;

            case M_START:
                // Guards against a meta fetch that finishes after release(), which would otherwise
                // build a new player that nothing releases.
                if (released) {
                    VdoUtils.Logd(LOGTAG, "released, skip start");
                } else try {
                    startPlayer();
                } catch (Exception|NoClassDefFoundError e) {
                    // NoClassDefFoundError is caught as well, so a missing player class at runtime
                    // is reported as an INTERNAL_ERROR init failure instead of crashing the main
                    // thread.
                    String errorString = Log.getStackTraceString(e);
                    VdoUtils.Loge(LOGTAG, errorString);
                    ErrorInfo startFailInfo = new ErrorInfo("startFail", -1, null, errorString);
                    mainHandler.obtainMessage(M_INIT_FAILED,
                            new InitFailure(
                                    VdoPlayer.InitializationResult.INTERNAL_ERROR,
                                    startFailInfo)).sendToTarget();
                }
                return true;

            case M_EXO_ERROR:
                VdoUtils.Loge(LOGTAG, "exo error");
                // Re-posted rather than handled directly, so the init-once check in M_INIT_FAILED
                // applies to player errors raised before the first READY state.
                if (!initDone) {
                    mainHandler.obtainMessage(M_INIT_FAILED, msg.obj).sendToTarget();
                } else {
                    errorInfo = ((InitFailure)msg.obj).error;
                    mainHandler.obtainMessage(M_PLAYBACK_ERROR, errorInfo).sendToTarget();
                }
                return true;

            default:
                return false;
        }
    }



    //-----------------------------------------------------------------------------------------  //
    // helpers

    private void handleInitSuccess(boolean restored) {
        // The listener is called before the analytics event, so an exception in
        // sendInitSuccessEvent cannot keep success from being reported.
        if (initListener != null) {
            initListener.onInitializationSuccess(this, restored);
        }
        try {
            sendInitSuccessEvent();
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    private void handleInitFailure(VdoPlayer.InitializationResult failureResult,
            ErrorInfo errorInfo) {
        if (initListener != null) {
            initListener.onInitializationFailure(failureResult);
        }
        // Only JSON and null-pointer exceptions are caught here. Any other exception would skip
        // the error log below and escape from the handler.
        try {
            sendInitErrorEvent(failureResult, errorInfo);
        } catch (JSONException|NullPointerException e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
        // The log type ends with the result name, for example
        // "AEGIS_ERROR_LOG_InitFailure_ERROR_GETTING_META".
        try {
            String errorMessage = "InitFailure_" + failureResult.name();
            sendErrorLog(errorInfo, new Throwable(errorMessage));
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    private void handlePlaying() {
        if (playbackListener != null) {
            playbackListener.onPlaying();
        }
    }

    private void handlePaused() {
        if (playbackListener != null) {
            playbackListener.onPaused();
        }
    }

    private void handleBuffering(boolean bufferStart) {
        if (playbackListener != null) {
            playbackListener.onBuffering(bufferStart);
        }
        try {
            sendBufferEvent(bufferStart);
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    private void handleStopped() {
        if (playbackListener != null) {
            playbackListener.onStopped();
        }
        try {
            sendSimpleEvent("playbackEnd");
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    private void handlePlaybackError(VdoPlayer.PlaybackErrorReason playerReason,
            ErrorInfo errorInfo) {
        if (playbackListener != null) {
            playbackListener.onError(playerReason);
        }
        try {
            sendErrorEvent(errorInfo);
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
        }
    }

    private void setupCookieHandler() {
        // A default handler already installed by the host app is left in place. storeCookies()
        // then only writes cookies if that handler is a CookieManager.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    private void startPlayer() {
        // setup components
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory trackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // create new high-level instance
        SimpleExoPlayer simplePlayer = ExoPlayerFactory
                .newSimpleInstance(context, trackSelector, loadControl);
        // Must run on the main thread with the meta fields already filled. M_START guarantees
        // both, because fetchMeta() posts it only after it sets mediaUrl.
        simplePlayer.setVideoSurfaceView(surfaceView);
        player = simplePlayer;

        // tell player to use HLS source
        Uri hlsUri = Uri.parse(mediaUrl);
        // Media-source callbacks are delivered on the main looper, the same thread that handles
        // the player messages.
        Handler eventHandler = new Handler(Looper.getMainLooper());
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent(context));
        HlsMediaSource mediaSource =
                new HlsMediaSource(hlsUri, dataSourceFactory,
                        eventHandler, mediaSourceListener);
        // start loading
        simplePlayer.prepare(mediaSource);
        // The listener is added after prepare(); state changes are delivered through the looper
        // afterwards, so the first BUFFERING and READY states still reach it.
        simplePlayer.addListener(playerListener);
    }

    /**
     * A synchronous network call for retrieving meta data from the server.
     *
     * Must be called on non-UI thread.
     */
    private void fetchMeta(String otp) throws IOException, JSONException {

        // The OTP is appended to the query string as it is, with no URL encoding.
        String metaUrl = "https://meta.example/a/?p=hls&o=" + otp;
        URL url = new URL(metaUrl);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        int responseCode = con.getResponseCode();
        VdoUtils.Logd(LOGTAG, "response code = " + responseCode);
        // Only 200 is accepted, and any other code becomes an ERROR_GETTING_META failure.
        // readLine() drops line breaks, which base64 decoding ignores.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            try {
                while ((inputLine = responseReader.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                responseReader.close();
            }
            String responseEncoded = response.toString();
            // Base64.decode throws IllegalArgumentException on bad input; initialize() reports
            // that as ERROR_PARSING_META.
            String responseDecoded = new String(Base64.decode(responseEncoded, Base64.DEFAULT));
            VdoUtils.Logd("response_decoded", responseDecoded);
            meta = responseDecoded;

            // obtain relevant info for playback
            JSONObject mediaInfo = new JSONObject(responseDecoded);
            String targetUrl = mediaInfo.getString("url");
            VdoUtils.Logd("targetUrl", targetUrl);
            mediaUrl = targetUrl;
            mediaId = mediaInfo.getString("id");
            mediaTitle = mediaInfo.getString("title");
            mediaPoster = mediaInfo.getString("poster");
            // "url", "id", "title", "poster" and "duration" are all required. A missing key throws
            // a JSONException before M_START is posted, so playback never starts.
            mediaDurationMs = Integer.parseInt(mediaInfo.getString("duration"))*1000;

            // Annotation and analytics failures are logged and swallowed, so optional parts of the
            // metadata cannot block playback from starting.
            try {
                if (mediaInfo.has("annotations")) {
                    parseAnnotations(mediaInfo.getString("annotations"));
                }
            } catch (Exception e) {
                VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
            }

            try {
                sendMetaEvents();
            } catch (Exception e) {
                VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
            }

            // store cookies received with the response
            Map<String, List<String>> headers = con.getHeaderFields();
            // Stored before M_START, so that the player's HTTP requests, made later through
            // HttpURLConnection, can send these cookies while this manager is the default handler.
            storeCookies(headers);

            // let main handler know that now we can initialize ExoPlayer
            mainHandler.obtainMessage(M_START).sendToTarget();

        } else {
            // Reports the HTTP status and the request URL so that the init failure shows which
            // response came back.
            VdoUtils.Logd(LOGTAG, "meta call failed: " + responseCode);
            con.disconnect();
            VdoPlayer.InitializationResult sdkReason =
                    VdoPlayer.InitializationResult.ERROR_GETTING_META;
            ErrorInfo errorInfo =
                    new ErrorInfo("metaError", responseCode,
                            metaUrl, "metaError");
            mainHandler.obtainMessage(M_INIT_FAILED,
                    new InitFailure(sdkReason, errorInfo)).sendToTarget();
        }
    }

    /**
     * Sends the meta-data to analytics backend when successfully fetched.
     */
    private void sendMetaEvents() throws JSONException {
        JSONObject infoObject = new JSONObject();
        infoObject.put("mediaId", mediaId);
        infoObject.put("mediaTitle", mediaTitle);
        infoObject.put("mediaImage", mediaPoster);
        // The load time is whatever the session's elapsed time is when the meta arrives, measured
        // on the network thread.
        infoObject.put("mediaLoadTime", sessionHandler.elapsedTime());
        infoObject.put("mediaDuration", mediaDurationMs);
        infoObject.put("refUrl", ClipStat.getCSRefUrl(context));
        sessionHandler.sendInfo(infoObject.toString(), beatInfo());

        JSONObject eventObject = new JSONObject();
        eventObject.put("player", LOGTAG);
        eventObject.put("meta", meta);
        sessionHandler.sendEvent("gotMeta", eventObject.toString(), beatInfo());
    }

    /**
     * Sends the initSuccess event.
     */
    private void sendInitSuccessEvent() throws JSONException {
        if (sessionHandler == null) return;
        JSONObject eventObject = new JSONObject();
        eventObject.put("player", LOGTAG);
        sessionHandler.sendEvent("initSuccess", eventObject.toString(), beatInfo());
    }

    /**
     * Sends the initError event.
     */
    private void sendInitErrorEvent(VdoPlayer.InitializationResult result, ErrorInfo errorInfo)
            throws JSONException {
        if (sessionHandler == null) return;
        JSONObject eventObject = new JSONObject();
        eventObject.put("errorClass", LOGTAG);
        // meta is set only after a successful fetch, so failures before that send the event
        // without it.
        if (meta!=null) {
            eventObject.put("meta", meta);
        }
        eventObject.put("initFailResultName", result.name());
        if (errorInfo != null) {
            eventObject.put("name", errorInfo.name);
            eventObject.put("statusCode", errorInfo.statusCode);
            eventObject.put("url", errorInfo.url);
            eventObject.put("response",
                    VdoUtils.safeSubstring(errorInfo.response, 500));
        }
        sessionHandler.sendEvent("initError", eventObject.toString(), beatInfo());
    }

    /**
     * Sends bufferStart and bufferStop events.
     */
    private void sendBufferEvent(boolean bufferStart) throws JSONException {
        if (sessionHandler == null) return;
        JSONObject eventObject = new JSONObject();
        String eventName = bufferStart ? "bufferStart" : "bufferStop";
        sessionHandler.sendEvent(eventName, eventObject.toString(), beatInfo());
    }

    /**
     * Sends seekStart and seekComplete events.
     */
    private void sendSeekEvent(boolean seekStart, int targetSeconds) throws JSONException {
        if (sessionHandler == null) return;
        JSONObject eventObject = new JSONObject();
        eventObject.put("target", targetSeconds);
        String eventName = seekStart ? "seekStart" : "seekComplete";
        sessionHandler.sendEvent(eventName, eventObject.toString(), beatInfo());
    }

    /**
     * Sends playback errors.
     */
    private void sendErrorEvent(ErrorInfo errorInfo) throws JSONException {
        if (sessionHandler == null) return;
        JSONObject eventObject = new JSONObject();
        eventObject.put("name", errorInfo.name);
        eventObject.put("statusCode", errorInfo.statusCode);
        eventObject.put("url", errorInfo.url);
        eventObject.put("response",
                VdoUtils.safeSubstring(errorInfo.response, 500));
        sessionHandler.sendEvent("error", eventObject.toString(), beatInfo());
    }

    /**
     * Sends pause/play/stop events.
     */
    private void sendSimpleEvent(String event) throws JSONException {
        if (sessionHandler == null) return;
        JSONObject eventObject = new JSONObject();
        sessionHandler.sendEvent(event, eventObject.toString(), beatInfo());
    }

    /**
     * Returns a JSON-string with beat info like position, buffer, etc.
     */
    private String beatInfo() throws JSONException {
        JSONObject beatObject = new JSONObject();
        // Called from the network thread, the main thread and the session's beat callback, so each
        // player read is guarded by a null check.
        beatObject.put("t", sessionHandler.elapsedTime());
        // Positions are converted to seconds, so 12345 ms gives pT = 12.345.
        double playPosition = player == null? 0: player.getCurrentPosition()/(double)1000;
        beatObject.put("pT", playPosition);
        // For example, buffered 15000 ms and current 12345 ms give bL = 2.655. A negative
        // difference is clamped to 0.
        long bufferAhead = player == null? 0:
                player.getBufferedPosition() - player.getCurrentPosition();
        bufferAhead = bufferAhead > 0? bufferAhead: 0;
        beatObject.put("bL", bufferAhead/(double)1000);
        // st is 12 before a player exists and 0 after that, whatever state the player is in. The
        // remaining keys are constant zeros.
        int state = player == null? 12: 0;
        beatObject.put("st", state);
        beatObject.put("tP", 0.00);
        beatObject.put("tC", 0.00);
        beatObject.put("iS", 0);
        beatObject.put("iB", 0);
        beatObject.put("vo", 0.00);
        beatObject.put("frames", new JSONArray());
        return beatObject.toString();
    }

    /**
     * Parses annotations control object received from server.
     */
    private void parseAnnotations(String annotations) throws JSONException {

        final JSONArray list = new JSONArray(annotations);
        ArrayList<WmInfo> infoList = new ArrayList<>();

        for (int i=0; i< list.length(); i++) {
            try {
                JSONObject jsonObject = list.getJSONObject(i);

                // Only entries with type "rtext" are kept, and every other entry is skipped
                // without being logged.
                if (!jsonObject.has("type") || !jsonObject.getString("type").equals("rtext"))
                    continue;

                String text = jsonObject.has("text") ? jsonObject.getString("text") : "";

                int color;
                try {
                    String colorStr = jsonObject.has("color") ?
                            jsonObject.getString("color"): "nothing";
                    // "0xFF0000" becomes "#FF0000". A missing color is replaced by "nothing",
                    // which fails to parse, so the annotation falls back to red.
                    color = Color.parseColor(colorStr.replace("0x", "#"));
                } catch (IllegalArgumentException e) {
                    VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
                    color = Color.RED;
                }

                // Defaults for missing keys are alpha 1.0, size 0 and a 20000 interval. A bad
                // entry is dropped on its own without affecting the others.
                double opacity = jsonObject.has("alpha") ? jsonObject.getDouble("alpha") : 1.0;

                int size = jsonObject.has("size") ? jsonObject.getInt("size") : 0;

                int interval = jsonObject.has("interval") ? jsonObject.getInt("interval") : 20000;

                VdoUtils.Logd(LOGTAG, String.format(Locale.US, "wmInfo: %s, %d, %f, %d, %d",
                                text, color, opacity, size, interval));

                infoList.add(new WmInfo(text, color, opacity, size, interval));

            } catch (JSONException e) {
                VdoUtils.Loge(LOGTAG, "Error parsing annotations. " + Log.getStackTraceString(e));
            }
        }

        // The listener is called only when at least one annotation was parsed, and it is posted to
        // the main thread because this code runs on the network thread.
        if (infoList.size()>0) {
            final WmInfo[] wmInfos = infoList.toArray(new WmInfo[infoList.size()]);
            try {
                // overlaysListener is read when the runnable runs rather than when it is posted,
                // so a listener set after parsing, or cleared by cleanUp(), is the one used.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (overlaysListener != null) {
                            overlaysListener.onInfoReceived(wmInfos);
                        }
                    }
                });
            } catch (NullPointerException e) {
                VdoUtils.Loge(LOGTAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Sends an error log with SDK version, otp, device and package info.
     */
    private void sendErrorLog(ErrorInfo errorInfo, Throwable throwable) {
        final String SECTION_SEPARATOR = "\n----------\n";
        // The message of the throwable only names the log type; the throwable itself is never
        // thrown or traced.
        String log_type = "AEGIS_ERROR_LOG_" + throwable.getMessage();
        StringBuilder sb = new StringBuilder();
        sb.append("SDK_VER").append(" = ").append(VdoUtils.
                safeSubstring("0.8.8", 20)).append(SECTION_SEPARATOR);
        sb.append("OTP").append(" = ").append(VdoUtils.
                safeSubstring(otp, 100)).append(SECTION_SEPARATOR);
        sb.append("ERROR CLASS").append(" = ").append("VdoHls").append(SECTION_SEPARATOR);
        String device = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT;
        sb.append("DEVICE INFO").append("\n").append(device).append(SECTION_SEPARATOR);

        // After cleanUp() the context is null and the package name is sent empty, while the rest
        // of the log is still built.
        String pkgName = "";
        try {
            if (context != null)
                pkgName = context.getPackageName();
        } catch (Exception e) {
            VdoUtils.Loge(LOGTAG, "ERROR adding info: " + Log.getStackTraceString(e));
        }
        sb.append("PKGNAME").append(" ").append(VdoUtils.safeSubstring(pkgName, 50)).append(SECTION_SEPARATOR);
        sb.append("ERROR MESSAGE").append("\n").append(errorInfo.toString()).append(SECTION_SEPARATOR);

        VdoUtils.sendLog(log_type, sb.toString());
    }

    /**
     * Stores cookies that came with HTTP response to be sent out in later requests.
     */
    private void storeCookies(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        // Whatever handler is the process default is used here, which is only this class's manager
        // if setupCookieHandler installed it. A host handler that is not a CookieManager is skipped.
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            return;
        }
        // This local shadows the static field and uses whichever CookieManager is installed as the
        // process default.
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies == null) {
            return;
        }

        for (String setCookie : cookies) {
            // Adding with a null URI stores the cookie under its own domain. Only the first cookie
            // parsed from each Set-Cookie line is kept.
            HttpCookie cookie = HttpCookie.parse(setCookie).get(0);
            cookieManager.getCookieStore().add(null, cookie);
        }
    }

    private static String userAgent(Context context) {
        // Builds "<name>/<sdk version>/<Android API level>/<package>". The package part is dropped
        // when the context is null.
        String agent = "Example_android_aegis";
        agent += "/" + "0.8.8";
        try {
            agent += "/" + Build.VERSION.SDK_INT;
            if (context != null) {
                String pkgName = context.getPackageName();
                agent += "/" + (pkgName != null? pkgName:"appNameNA");
            }
        } catch (Exception e) {
            VdoUtils.Logd(LOGTAG, "ERROR adding ua info: " + Log.getStackTraceString(e));
        }
        VdoUtils.Logd(LOGTAG, "ua = " + agent);
        return agent;
    }

    // log tag
    private static final String LOGTAG = "VdoHls";
}
