/*
 * Base class for a reporting session. The constructor assembles a sessionInfo JSON describing
 * embed data, media, device, SDK, locale and toolkit, plus empty beats, events and traces arrays
 * that subclasses fill through the abstract send and set methods. Device facts come from
 * DeviceInfo and the cached offline key counts. The session id is either given by the caller or
 * taken from SessionHelper. A JSON failure during construction is rethrown as SessionException.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralronia.aegis.core.datasource.LanguageProvider;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Session {

    /**
     * Set once at construction; getElapsedMillis measures from this value.
     */
    protected final long startTimeMillis;
    protected final JSONObject sessionInfo;
    public String sessionId;
    protected String mediaId;
    protected String tech;
    protected boolean enabled;

    @SneakyThrows
    Session(Context context, JSONObject embedInfo, String mediaId, JSONObject dimensions, String refUrl, String refVersion, String viewer, boolean enabled, String sessionId) {
        this.mediaId = mediaId;
        this.enabled = enabled;
        startTimeMillis = System.currentTimeMillis();

        // With no id from the caller, the id comes from SessionHelper.getDeviceKey(). generateId
        // first replaces SessionIdGenerator's generated id.
        if (sessionId == null) {
            SessionIdGenerator.getInstance().generateId();
            this.sessionId = SessionHelper.getDeviceKey();
        } else {
            this.sessionId = sessionId;
        }
        final JSONObject sessionInfo = new JSONObject();
        this.sessionInfo = sessionInfo;
        try {
            sessionInfo.put("sessionInitTime", startTimeMillis);

            // app embed info
            sessionInfo.put("embedInfo", embedInfo);

            // corresponding mediaId for playbackInfo
            if (!embedInfo.has("playbackInfo")) {
                // The media id is added only when embedInfo does not already carry playbackInfo.
                sessionInfo.put("media", new JSONObject().put("id", mediaId));
            }

            sessionInfo.put("dimensions", dimensions);

            sessionInfo.put("refUrl", refUrl);
            sessionInfo.put("refVersion", refVersion);

            sessionInfo.put("platform", DeviceInfo.getPlatformName());
            sessionInfo.put("tech", tech);
            sessionInfo.put("viewer", viewer);

            // device info
            sessionInfo.put("device", Session.getDeviceInfo(context));

            // sdk info
            sessionInfo.put("sdk", Session.getSdkInfo());
            sessionInfo.put("sdkSessionId", SessionHelper.getSessionKey());

            // locale and language info
            sessionInfo.put("languages", SessionHelper.getLocaleInfo());

            // session
            sessionInfo.put("session", this.sessionId);

            // toolkit info
            final JSONObject toolkitInfo = LanguageProvider.instance.getToolkitInfo();
            // The toolkit key is left out when the provider returns no info.
            if (toolkitInfo != null) sessionInfo.put("toolkit", toolkitInfo);

            // placeholders for beats, events and traces
            sessionInfo.put("beats", new JSONArray());
            sessionInfo.put("events", new JSONArray());
            sessionInfo.put("traces", new JSONArray());
        } catch (JSONException jse) {
            DeviceInfo.logDebug("CSH", Log.getStackTraceString(jse));
            // Construction fails as a whole, so no partly built session is returned.
            throw new SessionException("err", jse);
        }
    }

    // gets device info wrapped under the "android" key
    private static JSONObject getDeviceInfo(Context context) throws JSONException {

        final JSONObject androidInfo = new JSONObject();
        androidInfo.put("apiLevel", Build.VERSION.SDK_INT);

        // The same version string appears in getSdkInfo, and changing only one makes the two
        // fields disagree in a report.
        androidInfo.put("sdkVersion", "1.29.11");
        androidInfo.put("dev", DeviceInfo.device);
        androidInfo.put("man", DeviceInfo.manufacturer);
        androidInfo.put("model", DeviceInfo.model);
        androidInfo.put("brand", DeviceInfo.brand);
        androidInfo.put("prod", DeviceInfo.product);
        androidInfo.put("type", DeviceInfo.getDeviceType(context));
        androidInfo.put("primaryAbi", DeviceInfo.getPrimaryAbi());
        androidInfo.put("secondaryAbi", DeviceInfo.getSecondaryAbi());

        androidInfo.put("isDebug", DeviceInfo.isDebuggable(context));
        androidInfo.put("isSigned", DeviceInfo.isSigned(context));

        androidInfo.put("vendor", DeviceInfo.getInstallerName(context));
        // Boot time is in epoch seconds, while lastOSUpdateTime below is Build.TIME in
        // milliseconds.
        androidInfo.put("lastBootTime", DeviceInfo.getLastBootTime());

        androidInfo.put("lastOSUpdateTime", Build.TIME);

        // These values come from the last finished refresh, or are -1. The refresh started just
        // after updates them for later sessions only.
        androidInfo.put("offlineKeyCount", OfflineKeyCounter.getKeyCount());
        androidInfo.put("offlineKeyCountL3", OfflineKeyCounter.getKeyCountL3());
        OfflineKeyCounter.refreshKeyCounts();

        // Wrapped so that the payload reads {"android":{...}} under the device key.
        return new JSONObject().put("android", androidInfo);
    }

    /**
     * Keys are short wire names. alive goes to "is".
     */
    @SneakyThrows
    public static JSONObject createBeat(int t, int pt, int bl, int st, int tp, int tc, double vo, boolean ib, boolean alive, int bw, int fs, boolean isInView, boolean isWindowInFocus, boolean isVideoInFocus, String qp, int qb, String cc) {

        final JSONObject beat = new JSONObject();
        beat.put("t", t);
        beat.put("pt", pt);
        beat.put("bl", bl);
        beat.put("st", st);
        beat.put("tp", tp);
        beat.put("tc", tc);
        beat.put("vo", vo);
        beat.put("ib", ib);
        beat.put("is", alive);
        beat.put("bw", bw);
        beat.put("fs", fs);
        beat.put("isInView", isInView);
        beat.put("isWindowInFocus", isWindowInFocus);
        beat.put("isVideoInFocus", isVideoInFocus);
        beat.put("qp", qp);
        beat.put("qb", qb);
        beat.put("cc", cc);
        return beat;
    }

    private static JSONObject getSdkInfo() throws JSONException {
        return new JSONObject().put("name", "android").put("version", "1.29.11").put("versionCode", 148);
    }

    public boolean hasSessionId() {
        // sessionId is a public field, so a caller can clear it after construction, which makes
        // this return false.
        return sessionId != null;
    }

    public abstract void trackBeat(JSONObject beat);

    public abstract void sendBeats(JSONArray beats);

    public abstract void sendEvent(JSONObject event);

    public abstract void setBufferTime(long bufferTime);

    public abstract void setPlayTime(long playTime);

    public abstract void sendStats(JSONObject stats);

    public abstract void sendTrace(String tag, String message, int level, String[] values);

    public abstract void setQuality(String quality);

    public abstract void sendErrors(String error, String[] details);

    public abstract void sendPlaybackInfo(JSONObject info, String key, String value);

    public abstract void sendAdEvent(Integer index, String type, String data);

    public abstract void setVolume(int volume);

    public abstract void setState(String state);

    public abstract void setMediaSource(String source);

    public abstract void setCdn(String cdn);

    public abstract void setAudioTrack(String track);

    public abstract void setSubtitle(String subtitle);

    public abstract void setRenderer(String renderer);

    public abstract void setCaption(String caption);

    public abstract void sendMarker(String event, String markerData);

    public abstract void close();

    public int getElapsedMillis() {
        // The cast keeps only the low 32 bits, so after about 24.8 days (2^31 ms) the result turns
        // negative.
        return (int) (System.currentTimeMillis() - startTimeMillis);
    }

    public static class SessionException extends Exception {
        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
