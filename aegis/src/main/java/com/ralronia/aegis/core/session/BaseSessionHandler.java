package com.ralronia.aegis.core.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.utils.CoreUtils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics session of one video. It is created on the server with a PUT of the session JSON
 * that Session builds; once the server has answered with its id, beats, events, traces and markers
 * go to it as PATCHes under that id. Updates made before then wait and go out in order.
 */
class BaseSessionHandler extends Session {

    private static final String TAG = "SessionHandler";

    /** Sessions are created with a PUT to this URL and updated with a PATCH to it plus "/" + id. */
    static final String SESSIONS_URL = BuildConfig.BASE_URL_DEV + "/api/sessions";

    /** Every update runs on this handler's thread, in the order it was made. */
    protected final Handler handler;

    protected SessionState state = new SessionState();

    /** Runs on the handler's thread once {@link #storeSessionId} has the server's id. */
    protected final Runnable sessionReadyTask = this::onReady;

    private final HandlerThread thread;

    private final SessionEventSink sink = new NetworkHandler();

    /**
     * Calls {@link #start()} last, before a subclass constructor has set its own fields.
     */
    BaseSessionHandler(Context context, JSONObject sessionParams, String mediaId, JSONObject screenInfo,
                       String appIdentifier, String appVersion, String viewer, boolean enabled, String sessionId) {
        super(context, sessionParams, mediaId, screenInfo, appIdentifier, appVersion, viewer, enabled, sessionId);
        thread = new HandlerThread("SessionHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
        start();
    }

    /** Asks the server for a new session. */
    protected void start() {
        resetState();
        state = new SessionState();
        try {
            postSession(sessionInfo.toString(), sessid -> {
                if (sessid == null) {
                    CoreUtils.logError(TAG, "session not created");
                    return;
                }
                storeSessionId(sessid);
                handler.post(sessionReadyTask);
            });
        } catch (IOException e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /** Drops the tasks still queued on the handler, such as an earlier start's ready task. */
    protected void resetState() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Sends the session JSON; the callback gets the server's session id, or null. */
    protected void postSession(String json, SessionHelper.SessionCallback callback) throws IOException {
        sink.registerCallback(SESSIONS_URL, json, callback);
    }

    protected void storeSessionId(String id) {
        sessionId = id;
    }

    private void onReady() {
        state.ready = true;
        for (JSONObject update : state.pending) {
            send(update);
        }
        state.pending.clear();
    }

    /** On the handler's thread: sends an update, or keeps it until the session id is known. */
    private void send(JSONObject update) {
        if (state.ready) {
            sink.sendEvent(SESSIONS_URL + "/" + sessionId, update.toString());
        } else {
            state.pending.add(update);
        }
    }

    private void update(String key, Object value) {
        final JSONObject update = new JSONObject();
        try {
            update.put(key, value);
        } catch (JSONException e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
            return;
        }
        handler.post(() -> send(update));
    }

    /** One timed entry of a list: the key-value pairs given, and "t", the session's elapsed ms. */
    private JSONArray entry(Object... keyValues) {
        final JSONObject entry = new JSONObject();
        try {
            entry.put("t", getElapsedMillis());
            for (int i = 0; i < keyValues.length; i += 2) {
                entry.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
        return new JSONArray().put(entry);
    }

    /** Beats are kept until the next {@link #sendBeats} or {@link #close}. */
    @Override
    public void trackBeat(JSONObject beat) {
        handler.post(() -> state.beats.put(beat));
    }

    /** Sends the tracked beats, then these, with the latest player values. */
    @Override
    public void sendBeats(JSONArray beats) {
        handler.post(() -> sendTrackedBeats(beats));
    }

    private void sendTrackedBeats(JSONArray beats) {
        final JSONArray all = state.beats;
        state.beats = new JSONArray();
        for (int i = 0; beats != null && i < beats.length(); i++) {
            all.put(beats.opt(i));
        }
        try {
            send(state.putValues(new JSONObject().put("beats", all)));
        } catch (JSONException e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void sendEvent(JSONObject event) {
        update("events", new JSONArray().put(event));
    }

    @Override
    public void setBufferTime(long bufferTime) {
        handler.post(() -> state.bufferTime = bufferTime);
    }

    @Override
    public void setPlayTime(long playTime) {
        handler.post(() -> state.playTime = playTime);
    }

    @Override
    public void sendStats(JSONObject stats) {
        update("stats", stats);
    }

    @Override
    public void sendTrace(String tag, String message, int level, String[] values) {
        update("traces", entry("tag", tag, "message", message, "level", level,
                "values", values == null ? null : new JSONArray(Arrays.asList(values))));
    }

    @Override
    public void setQuality(String quality) {
        handler.post(() -> state.quality = quality);
    }

    @Override
    public void sendErrors(String error, String[] details) {
        update("errors", entry("error", error,
                "details", details == null ? null : new JSONArray(Arrays.asList(details))));
    }

    /** Sends {@code info} with {@code key} set to {@code value}. */
    @Override
    public void sendPlaybackInfo(JSONObject info, String key, String value) {
        try {
            update("playbackInfo", new JSONObject(info.toString()).put(key, value));
        } catch (JSONException e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void sendAdEvent(Integer index, String type, String data) {
        update("adEvents", entry("index", index, "type", type, "data", data));
    }

    @Override
    public void setVolume(int volume) {
        handler.post(() -> state.volume = volume);
    }

    @Override
    public void setState(String playerState) {
        handler.post(() -> state.playerState = playerState);
    }

    @Override
    public void setMediaSource(String source) {
        handler.post(() -> state.mediaSource = source);
    }

    @Override
    public void setCdn(String cdn) {
        handler.post(() -> state.cdn = cdn);
    }

    @Override
    public void setAudioTrack(String track) {
        handler.post(() -> state.audioTrack = track);
    }

    @Override
    public void setSubtitle(String subtitle) {
        handler.post(() -> state.subtitle = subtitle);
    }

    @Override
    public void setRenderer(String renderer) {
        handler.post(() -> state.renderer = renderer);
    }

    @Override
    public void setCaption(String caption) {
        handler.post(() -> state.caption = caption);
    }

    /** {@code markerData} is sent as the text given. */
    @Override
    public void sendMarker(String event, String markerData) {
        update("markers", entry("event", event, "data", markerData));
    }

    /**
     * Sends the beats still tracked, then stops; updates made after this, or still waiting for the
     * session id, are dropped.
     */
    @Override
    public void close() {
        handler.post(() -> {
            if (state.beats.length() > 0) {
                sendTrackedBeats(null);
            }
            sink.close();
            thread.quitSafely();
        });
    }
}
