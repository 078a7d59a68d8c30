/*
 * Factory and helpers for sessions. createStreamingRequest builds a BaseSessionHandler with screen
 * info and an optional session id. createDownloadRequest builds a DownloadSessionHandler with no
 * screen info and an offline source type. Both share buildSessionParams, the app identifier and
 * the app version. The class also supplies a stored 32-character viewer id, the session and device
 * keys from SessionIdGenerator, and the device locales as JSON. SessionCallback is the
 * single-method interface through which a session id, or null, is delivered.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.LocaleList;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.core.utils.PrefStore;
import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionHelper {

    /**
     * Screen info and the caller's sessionId are passed to the handler, and isStreaming decides
     * whether sourceType is streaming or offline.
     */
    public static Session createStreamingRequest(Context context,
                                                 String videoId,
                                                 String playbackInfo,
                                                 String authToken,
                                                 boolean isStreaming,
                                                 String viewer,
                                                 String theme,
                                                 boolean enabled,
                                                 String sessionId) throws Session.SessionException {

        return new BaseSessionHandler(context,
                buildSessionParams(playbackInfo, authToken, isStreaming, theme),
                videoId,
                DeviceInfo.getScreenInfo(context),
                getAppIdentifier(context),
                getAppVersion(context),
                viewer,
                enabled,
                sessionId);
    }

    /**
     * Always builds params with isStreaming false, so sourceType is offline, and passes no screen
     * info.
     */
    public static Session createDownloadRequest(Context context,
                                                final String videoId,
                                                String playbackInfo,
                                                String token,
                                                String viewer,
                                                DownloadRequest downloadRequest,
                                                String dlLocation,
                                                String theme,
                                                boolean enabled) throws Session.SessionException {

        return new DownloadSessionHandler(context,
                buildSessionParams(playbackInfo, token, false, theme),
                videoId,
                null, /* screenInfo not needed */
                getAppIdentifier(context),
                getAppVersion(context),
                viewer,
                downloadRequest,
                dlLocation,
                enabled);
    }

    /**
     * Returns the stored clipstat_viewer value when it is exactly 32 characters, else generates a
     * new id and stores it; e.g. a stored 36-character dashed UUID would be replaced.
     */
    public static String getClipstatId(@NonNull Context context) {
        // The @NonNull annotation does not stop a null at run time, so the check throws with a
        // message here.
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        PrefStore prefStore = PrefStore.getInstance(context);
        final String viewerId = prefStore.get("clipstat_viewer");
        // The length matches generateUuid output: 36 characters minus 4 dashes gives 32.
        if (viewerId != null && viewerId.length() == 32) {
            return viewerId;
        }

        final String newViewerId = generateUuid();
        prefStore.put("clipstat_viewer", newViewerId);
        return newViewerId;
    }

    /**
     * Builds {playbackInfo, token or otp, authType, sourceType, theme}. A null token leaves out
     * both the credential and authType, and a null playbackInfo or theme leaves out that key,
     * since JSONObject.put removes a key given null.
     */
    private static JSONObject buildSessionParams(String playbackInfo,
                                                 String token,
                                                 boolean isStreaming,
                                                 String theme) {
        JSONObject sessionParams = new JSONObject();
        // sourceType depends only on the isStreaming flag. Whether the credential is sent as
        // token or otp is decided separately by CoreUtils.isValidToken.
        String sourceType = "offline";
        try {
            if (isStreaming) {
                sourceType = "streaming";
            }
            sessionParams.put("playbackInfo", playbackInfo);
            if (token != null) {
                if (CoreUtils.isValidToken(token)) {
                    sessionParams.put("token", token);
                    sessionParams.put("authType", "token");
                } else {
                    sessionParams.put("otp", token);
                    sessionParams.put("authType", "otp");
                }
            }
            sessionParams.put("sourceType", sourceType);
            sessionParams.put("theme", theme);
        } catch (JSONException e) {
            DeviceInfo.logDebug("CSEI", Log.getStackTraceString(e));
        }
        return sessionParams;
    }

    /**
     * Returns android: followed by the package name, or android:NA when the context or package
     * name is null; e.g. com.example.app gives android:com.example.app.
     */
    public static String getAppIdentifier(final Context context) {
        if (context == null) {
            return "android:NA";
        }
        String packageName = context.getPackageName();
        StringBuilder sb = new StringBuilder();
        sb.append("android:");
        if (packageName == null) {
            packageName = "NA";
        }
        sb.append(packageName);
        return sb.toString();
    }

    /**
     * Returns an empty string for a null context or a package that cannot be found, and can return
     * null when the package has no versionName.
     */
    public static String getAppVersion(final Context context) {
        if (context == null) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SessionHelper.class.getName(), Log.getStackTraceString(e));
        }
        return (packageInfo == null) ? "" : packageInfo.versionName;
    }

    /**
     * A random UUID without its four dashes, giving 32 hex characters.
     */
    private static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Both this and getDeviceKey read from the shared SessionIdGenerator instance.
     */
    public static String getSessionKey() {
        return SessionIdGenerator.getInstance().getSessionId();
    }

    public static String getDeviceKey() {
        return SessionIdGenerator.getInstance().getGeneratedId();
    }

    /**
     * Puts every system locale, in system order, as a BCP 47 tag under known, and the first one
     * under preferred. With an empty list, preferred is absent and known is an empty array.
     */
    public static JSONObject getLocaleInfo() {
        LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
        JSONArray knownLanguages = new JSONArray();
        for (int i = 0; i < localeList.size(); i++) {
            knownLanguages.put(localeList.get(i).toLanguageTag());
        }
        JSONObject info = new JSONObject();
        try {
            if (!localeList.isEmpty()) {
                info.put("preferred", localeList.get(0).toLanguageTag());
            }
            info.put("known", knownLanguages);
        } catch (JSONException ignored) {
        }
        return info;
    }

    interface SessionCallback {
        void onResult(@Nullable final String sessid);
    }
}
