/*
 * Gathers device, build and app facts for session reports as strings, flags, numbers or small JSON
 * objects. Probes that can fail catch their exceptions and fall back to a sentinel such as
 * "NULLSTR", "NA", -1 or an empty object. Callers building a JSON payload therefore get no
 * exception from these probes. The five Build fields are read once, when the class loads.
 */
package com.ralronia.aegis.core.session;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaDrm;
import android.os.Build;
import android.view.WindowManager;

import androidx.media3.common.C;

import org.json.JSONObject;

// Abstract utility class for provided device information
abstract class DeviceInfo {

    /**
     * orNullString maps a null Build value to "NULLSTR" and an empty one to "EMPTYSTR", so none of
     * these constants is ever null or empty.
     */
    public static final String manufacturer = orNullString(android.os.Build.MANUFACTURER);
    public static final String brand = orNullString(android.os.Build.BRAND);
    public static final String model = orNullString(android.os.Build.MODEL);
    public static final String device = orNullString(android.os.Build.DEVICE);
    public static final String product = orNullString(android.os.Build.PRODUCT);

    public static void logDebug(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }

    static String getPlatformName() {
        return "ralronia";
    }

    static String getPrimaryAbi() {
        String abi = null;
        try {
            // If SUPPORTED_ABIS is empty, this throws and abi stays null, and truncate turns it
            // into "NULLSTR". Otherwise the ABI name is cut to at most 20 characters.
            abi = android.os.Build.SUPPORTED_ABIS[0];
        } catch (Exception ignored) {
            // in case of non-existent abi
        }
        return truncate(abi, 20);
    }

    static String getSecondaryAbi() {
        String abi = null;
        try {
            // A device that lists only one ABI throws ArrayIndexOutOfBoundsException here, so the
            // result is "NULLSTR" rather than an error.
            abi = android.os.Build.SUPPORTED_ABIS[1];
        } catch (Exception ignored) {
            // in case of non-existent abi
        }
        return truncate(abi, 20);
    }

    /**
     * Returns {"screen":{"height":h,"width":w}} in pixels from getRealSize, which counts the whole
     * display including system bars. If any step throws, the returned object is empty.
     */
    static JSONObject getScreenInfo(Context context) {
        final JSONObject screen = new JSONObject();
        try {
            final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getRealSize(size);
            JSONObject dimensions = new JSONObject().put("height", size.y).put("width", size.x);
            screen.put("screen", dimensions);
        } catch (Exception e) { }

        return screen;
     }

    public static boolean isDebuggable(Context context) {
        if (context == null) return false;
        final ApplicationInfo appInfo = context.getApplicationInfo();
        // True only when the app carries the debuggable flag, and false for a null context.
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isSigned(Context context) {
        if (context == null) return false;
        final ApplicationInfo appInfo = context.getApplicationInfo();
        // Tests the same flag as isDebuggable with the opposite result, so for a non-null context
        // exactly one of the two is true. A null context makes both false.
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    static String getInstallerName(Context context) {
        // "NA" survives only if a call below throws. A null installer becomes "NULLSTR" and an
        // empty one becomes "EMPTYSTR".
        String installer = "NA";
        try {
            final String packageName = context.getPackageName();
            installer = context.getPackageManager().getInstallerPackageName(packageName);
            installer = orNullString(installer);
        } catch (Exception ignored) {
            // intentionally ignored
        }
        return installer;
    }

    private static boolean isTelevision(Context context) {
        final UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        // Only the television UI mode counts, so every other mode type is reported as "mobile" by
        // getDeviceType.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    static String getDeviceType(Context context) {
        return isTelevision(context) ? "television" : "mobile";
    }

    private static String orNullString(String input) {
        if (input == null) return "NULLSTR";
        else if (input.isEmpty()) return "EMPTYSTR";
        else return input;
    }

    private static String truncate(String input, int maxLength) {
        // The null check runs before the length check, so truncate(null, 0) gives "NULLSTR".
        // Example: truncate("arm64-v8a", 20) keeps all 9 characters, while a 25-character name
        // keeps its first 20.
        if (input == null) return "NULLSTR";
        else if (maxLength <= 0) return "INVALIDINDEX";

        final int endIndex = Math.min(input.length(), maxLength);
        return input.substring(0, endIndex);
    }

    public static long getLastBootTime() {
        // Subtracts the time since boot (elapsedRealtime includes deep sleep) from the wall clock
        // to give the boot time in epoch seconds. For example, 10,000,000 ms now and 4,000,000 ms
        // since boot give 6,000. Changing the wall clock shifts the result.
        return (System.currentTimeMillis()- android.os.SystemClock.elapsedRealtime())/1000; // sec
    }

    static long getOfflineKeyCount(boolean l3) {
        // Listing offline key sets needs API 29, so older releases report -1, the same value a
        // failure gives.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1;
        }
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            // Setting this property before listing forces the L3 security level, so this count can
            // differ from the default-level count.
            if (l3) mediaDrm.setPropertyString("securityLevel", "L3");
            return mediaDrm.getOfflineLicenseKeySetIds().size();
        } catch (Exception e) {
            return -1;
        } finally {
            // Runs after the size has been computed, so the DRM instance is released on success
            // and on failure alike.
            if (mediaDrm != null) releaseDrm(mediaDrm);
        }
    }

    private static void releaseDrm(MediaDrm mediaDrm) {
        try {
            // close() is used from API 28 on, and older releases use release(). Any exception
            // thrown while releasing is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaDrm.close();
            } else {
                mediaDrm.release();
            }
        } catch (Exception ignored) {}
    }
}
