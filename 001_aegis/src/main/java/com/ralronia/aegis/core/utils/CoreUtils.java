package com.ralronia.aegis.core.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.datasource.UserAgent;
import com.ralronia.aegis.core.playback.PlaybackUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;


/**
 * Helpers shared across the SDK.
 */
public abstract class CoreUtils {

    public static String getUserAgent() {
        return UserAgent.Companion.buildUserAgent(false);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /** A JWT has three dot-separated parts: header, payload and signature. */
    public static boolean isJwt(String token) {
        if (token == null) return false;
        String[] parts = token.split("\\.", -1);
        return parts.length == 3 && !parts[0].isEmpty() && !parts[1].isEmpty();
    }

    /** A token, as opposed to an OTP, is a JWT. */
    public static boolean isValidToken(String token) {
        return isJwt(token);
    }

    /**
     * The error code and message of a server's error body ({"code": .., "message": ..}); either is
     * null when the body does not carry it.
     */
    public static Pair<Integer, String> parseErrorResponse(String body) {
        Integer code = null;
        String message = null;
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("code")) code = json.getInt("code");
            if (json.has("message")) message = json.getString("message");
        } catch (JSONException | NullPointerException e) {
            // not an error body
        }
        return new Pair<>(code, message);
    }

    /** The video id that playbackInfo carries; throws if it carries none. */
    public static String getVideoId(String playbackInfo) throws JSONException, UnsupportedEncodingException {
        return PlaybackUtil.decodeVideoId(playbackInfo);
    }

    public static String parseMediaId(String playbackInfo) throws JSONException, UnsupportedEncodingException {
        return PlaybackUtil.decodeVideoId(playbackInfo);
    }

    /** The playbackInfo for a video id, as {@link PlaybackUtil#decodeVideoId} reads it. */
    public static String createPlaybackInfo(String videoId) throws JSONException, UnsupportedEncodingException {
        String json = new JSONObject().put("videoId", videoId).toString();
        return Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
    }
}
