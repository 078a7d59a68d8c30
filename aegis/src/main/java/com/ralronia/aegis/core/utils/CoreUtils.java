package com.ralronia.aegis.core.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.media3.datasource.HttpDataSource;

import com.ralronia.aegis.core.datasource.UserAgent;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.playback.PlaybackUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;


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

    /** Whether the meta has the video played with Widevine L3 only. */
    public static boolean enforcesL3(String manifestData) {
        return new MetaParser(manifestData).enforcesL3();
    }

    /** The response headers of a refused HTTP request, one "name: value" line each. */
    public static String getResponseHeaders(HttpDataSource.InvalidResponseCodeException e) {
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> header : e.headerFields.entrySet()) {
            if (header.getKey() == null) continue; // the status line
            for (String value : header.getValue()) {
                headers.append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        return headers.toString();
    }

    /** The response body of a refused HTTP request, as UTF-8 text. */
    public static String getResponseBody(HttpDataSource.InvalidResponseCodeException e) {
        return new String(e.responseBody, StandardCharsets.UTF_8);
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
