/*
 * STAND-IN: a Cast receiver device and the media receiver app running on it, which these machines
 * lack (a sender reaches them through Google Play services). It speaks the Cast media namespace
 * (urn:x-cast:com.google.cast.media: LOAD, GET_STATUS, SEEK, SET_PLAYBACK_RATE, PLAY, PAUSE, STOP,
 * answered with MEDIA_STATUS) to the framework's own RemoteMediaClient, standing in for Play
 * services' Cast client (the framework's interface com.google.android.gms.cast.zzr in
 * play-services-cast 22.1.0), and keeps the device's volume. Answers arrive on the main looper,
 * as the framework's do. Tests connect it with connect(castContext), with the Cast shadows of this
 * package applied.
 */
package com.ralronia.aegis.stubs.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInReceiver implements com.google.android.gms.cast.zzr {

    public static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";

    /** Every media command the receiver takes. */
    private static final long SUPPORTED_MEDIA_COMMANDS = 0xFFFFF;

    private final CastDevice device;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<>();

    private final List<Cast.Listener> listeners = new CopyOnWriteArrayList<>();

    private final List<JSONObject> requests = new ArrayList<>();

    private JSONObject media;

    private int mediaSessionId;

    private String playerState = "IDLE";

    private double currentTime;

    private double playbackRate = 1;

    private double volume = 0.5;

    private boolean muted;

    private boolean appRunning = true;

    public StandInReceiver(String friendlyName) {
        device = newDevice(friendlyName);
    }

    /**
     * Connects a cast session of the context to this receiver and makes it the current session,
     * as picking this device in the cast dialog does.
     */
    public CastSession connect(CastContext castContext) {
        // the route category the framework makes of the receiver app id (its own helper accepts only
        // hex ids, and the SDK's id is a placeholder literal)
        String category = "com.google.android.gms.cast.CATEGORY_CAST/"
                + castContext.getCastOptions().getReceiverApplicationId();
        CastSession session = new CastSession(RuntimeEnvironment.getApplication(), category,
                "stand-in-session-" + System.nanoTime(), castContext.getCastOptions(), null, null);
        ((ShadowCastSession) Shadow.extract(session)).connect(this);
        ((ShadowSessionManager) Shadow.extract(castContext.getSessionManager())).start(session);
        return session;
    }

    public CastDevice getDevice() {
        return device;
    }

    /** The media requests received, oldest first. */
    public List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** The media loaded ("media" of the LOAD request), or null. */
    public JSONObject getMedia() {
        return media;
    }

    public String getPlayerState() {
        return playerState;
    }

    /** The position, in seconds. */
    public double getCurrentTime() {
        return currentTime;
    }

    public double getPlaybackRate() {
        return playbackRate;
    }

    /** The device's volume, from 0 to 1. */
    public double getVolume() {
        return volume;
    }

    public boolean isMute() {
        return muted;
    }

    public boolean isAppRunning() {
        return appRunning;
    }

    /** Sets the device's volume, as a sender or the device's own buttons do. */
    public void setVolume(double volume) {
        this.volume = volume;
        notifyVolume();
    }

    public void setMute(boolean muted) {
        this.muted = muted;
        notifyVolume();
    }

    void addListener(Cast.Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Cast.Listener listener) {
        listeners.remove(listener);
    }

    void stopApp() {
        appRunning = false;
        media = null;
        playerState = "IDLE";
    }

    private void notifyVolume() {
        for (Cast.Listener listener : listeners) {
            mainHandler.post(listener::onVolumeChanged);
        }
    }

    private void answer(String namespace, String message) {
        try {
            JSONObject request = new JSONObject(message);
            requests.add(request);
            String type = request.getString("type");
            boolean hasSession = media != null && request.optInt("mediaSessionId", -1) == mediaSessionId;
            switch (type) {
                case "LOAD":
                    media = request.getJSONObject("media");
                    mediaSessionId++;
                    currentTime = request.optDouble("currentTime", 0);
                    playbackRate = request.optDouble("playbackRate", 1);
                    playerState = request.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED";
                    break;
                case "GET_STATUS":
                    break;
                case "SEEK":
                case "SET_PLAYBACK_RATE":
                case "PLAY":
                case "PAUSE":
                case "STOP":
                    if (!hasSession) {
                        reply(namespace, new JSONObject().put("type", "INVALID_REQUEST")
                                .put("requestId", request.optLong("requestId")).put("reason", "INVALID_MEDIA_SESSION_ID"));
                        return;
                    }
                    if (type.equals("SEEK")) {
                        currentTime = request.optDouble("currentTime", currentTime);
                    } else if (type.equals("SET_PLAYBACK_RATE")) {
                        playbackRate = request.getDouble("playbackRate");
                    } else if (type.equals("STOP")) {
                        playerState = "IDLE";
                    } else {
                        playerState = type.equals("PLAY") ? "PLAYING" : "PAUSED";
                    }
                    break;
                default:
                    reply(namespace, new JSONObject().put("type", "INVALID_REQUEST")
                            .put("requestId", request.optLong("requestId")).put("reason", "INVALID_COMMAND"));
                    return;
            }
            JSONArray status = new JSONArray();
            if (media != null) {
                status.put(new JSONObject()
                        .put("mediaSessionId", mediaSessionId)
                        .put("playerState", playerState)
                        .put("currentTime", currentTime)
                        .put("playbackRate", playbackRate)
                        .put("supportedMediaCommands", SUPPORTED_MEDIA_COMMANDS)
                        .put("volume", new JSONObject().put("level", volume).put("muted", muted))
                        .put("media", media));
            }
            reply(namespace, new JSONObject().put("type", "MEDIA_STATUS")
                    .put("requestId", request.optLong("requestId")).put("status", status));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a media message: " + message, e);
        }
    }

    private void reply(String namespace, JSONObject message) {
        Cast.MessageReceivedCallback channel = channels.get(namespace);
        if (channel != null) {
            channel.onMessageReceived(device, namespace, message.toString());
        }
    }

    private static CastDevice newDevice(String friendlyName) {
        try {
            for (Constructor<?> c : CastDevice.class.getDeclaredConstructors()) {
                if (c.getParameterCount() == 19) {
                    c.setAccessible(true);
                    return (CastDevice) c.newInstance("stand-in-receiver", "127.0.0.1", friendlyName,
                            "Stand-in receiver", "1", 8009, Collections.emptyList(), 0, 0, null, null, -1,
                            null, null, null, false, null, null, null);
                }
            }
            throw new IllegalStateException("no CastDevice constructor of 22.1.0");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // the Cast client of Play services, as the framework's media client calls it

    /** sendMessage(namespace, message) */
    @Override
    public Task<Void> zzh(String namespace, String message) {
        if (!appRunning) {
            return Tasks.forException(new IllegalStateException("the receiver app is not running"));
        }
        mainHandler.post(() -> answer(namespace, message));
        return Tasks.forResult(null);
    }

    /** setMessageReceivedCallbacks(namespace, callback) */
    @Override
    public Task<Void> zzi(String namespace, Cast.MessageReceivedCallback callback) {
        channels.put(namespace, callback);
        return Tasks.forResult(null);
    }

    /** removeMessageReceivedCallbacks(namespace) */
    @Override
    public Task<Void> zzg(String namespace) {
        channels.remove(namespace);
        return Tasks.forResult(null);
    }

    @Override
    public double zza() {
        return volume;
    }

    @Override
    public int zzb() {
        return -1;
    }

    @Override
    public int zzc() {
        return -1;
    }

    @Override
    public ApplicationMetadata zzd() {
        return null;
    }

    @Override
    public Task<Void> zze() {
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> zzf() {
        return Tasks.forResult(null);
    }

    @Override
    public String zzj() {
        return null;
    }

    @Override
    public void zzk(com.google.android.gms.cast.zzq listener) {
    }

    @Override
    public boolean zzl() {
        return muted;
    }

    @Override
    public boolean zzm() {
        return false;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ApiKey getApiKey() {
        return null;
    }
}
