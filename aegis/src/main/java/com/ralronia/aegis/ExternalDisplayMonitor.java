package com.ralronia.aegis;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monitors changes to the ongoing display configuration (particularly pertaining to the inclusion
 * of external displays) during playback, which helps in the enforcement of a secure environment.
 *
 */
public final class ExternalDisplayMonitor {

    /**
     * Context used for sending local broadcasts
     */
    private static Context appContext;
    /**
     * Volatile because the display listener writes it and other threads read it. It starts false.
     * detectExistingDisplays sets it true unless it finds a non-default display, and
     * onDisplayAdded clears it for any non-default display.
     */
    private static volatile boolean isSecureEnvironment = false;
    /**
     * isSecureEnvironment() reports false whenever this is false, whatever the display state.
     */
    private static boolean isExternalDisplayBlockingEnabled = false;

    /**
     * Android system's display manager, used for display detection
     */
    private static DisplayManager displayManager;


    /**
     * Android system's display listener. This provides callbacks on changes of display configuration.
     */
    private static DisplayManager.DisplayListener displayListener;

    /**
     * Action and extra keys of the local broadcasts sent by this class.
     */
    public static final String VDO_EXTERNAL_DISPLAY_EVENTS = "external_display_events";
    public static final String VDO_EXTERNAL_DISPLAY_SCANNER = "display_scanner";
    public static final String ACTION_PLAY_PROTOCOL = "action_play_protocol";

    /**
     * Array keeping the info JSON objects of the external displays found at startup. The default
     * display is not recorded here.
     */
    private static final JSONArray jsonArrayExternalDisplayInfo = new JSONArray();

    private ExternalDisplayMonitor() {

    }


    /**
     * Must run before any other method here, because the listener and the broadcasts use
     * displayManager and appContext. A second call scans again, appending the same displays to the
     * array, and registers one more listener.
     */
    public static void init(Context context) {
        appContext = context;

        ExternalDisplayMonitor.displayManager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);

        ExternalDisplayMonitor.detectExistingDisplays();
        ExternalDisplayMonitor.registerListener();
    }

    /**
     * Detects all the displays currently connected, records the external ones and sends the
     * initial status as a local broadcast.
     */
    private static void detectExistingDisplays() {
        if (ExternalDisplayMonitor.displayManager == null) {
            // If no DisplayManager is available, we assume a secure environment
            isSecureEnvironment  = true;
            return;
        }


        try {
            Display[] displays = ExternalDisplayMonitor.displayManager.getDisplays();

            if (displays == null || displays.length == 0) {
                // No displays found or displays array is null/empty, assume a secure environment
                isSecureEnvironment  = true;
                sendBroadcastOnScreenUpdate();
                return;
            }


            // Ignore the default internal display (ID 0), check for others
            boolean secure = true;
            for (Display display : displays) {
                // The default display and null entries are skipped, so the array holds only
                // additional displays.
                if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    jsonArrayExternalDisplayInfo.put(composeDisplayInfo(display));
                    secure = false;
                }
            }

            isSecureEnvironment  = secure;

            sendBroadcastOnScreenUpdate();
        } catch (Exception e) {
            // Catch all potential exceptions to prevent crashing the app
            isSecureEnvironment  = true;
        }
    }

    private static void registerListener() {
        // A null handler is passed at registration, so these callbacks run on the looper of the
        // thread that called init.
        ExternalDisplayMonitor.displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                // If an active non-primary display, mark the environment as non-secure
                if (displayId != Display.DEFAULT_DISPLAY) {
                    // Cleared before the lookup, so the state changes even if building the info or
                    // sending the broadcast throws.
                    isSecureEnvironment  = false;
                    try {
                        Display display = ExternalDisplayMonitor.displayManager.getDisplay(displayId);
                        Intent intent = new Intent(ACTION_PLAY_PROTOCOL);
                        // getDisplay can return null for a display that is already gone.
                        // composeDisplayInfo then gives "{}", and that is still broadcast.
                        intent.putExtra(VDO_EXTERNAL_DISPLAY_EVENTS, composeDisplayInfo(display).toString());
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    } catch (Exception e) {
                    }
                    // With blocking on, the now insecure state is broadcast too.
                    sendBroadcastOnScreenUpdate();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Display removedDisplay = ExternalDisplayMonitor.displayManager.getDisplay(displayId);

                if (removedDisplay != null) {
                    removedDisplay.getDisplayId();
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }
        };

        // Register the listener to receive updates from DisplayManager
        ExternalDisplayMonitor.displayManager.registerDisplayListener(ExternalDisplayMonitor.displayListener, null);
    }


    /**
     * Issues a local broadcast with the current secure-environment state when external display
     * blocking is enabled and the environment is not secure.
     */
    private static void sendBroadcastOnScreenUpdate() {
        // Only the insecure state is broadcast, so the VDO_EXTERNAL_DISPLAY_SCANNER extra is
        // always false when sent. The two flags are read separately, not as one atomic state.
        if (isExternalDisplayBlockingEnabled && !isSecureEnvironment ) {
            Intent intent = new Intent(ACTION_PLAY_PROTOCOL);
            intent.putExtra(VDO_EXTERNAL_DISPLAY_SCANNER, isSecureEnvironment);

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * True only while blocking is enabled and no non-default display has been added since the last
     * scan.
     */
    public static boolean isSecureEnvironment() {
        return isSecureEnvironment && isExternalDisplayBlockingEnabled;
    }


    /**
     * Sets the state of sending data pertaining to any external display.
     *
     * @param active whether the respective event should send any relevant information of any external display.
     * @see #isSecureEnvironment
     * @see #sendBroadcastOnScreenUpdate()
     */
    public static void setExternalDisplayBlockingEnabled(boolean active) {
        // Enabling can broadcast at once if the environment is already marked insecure.
        isExternalDisplayBlockingEnabled = active;
        sendBroadcastOnScreenUpdate();
    }


    /**
     * Creates a JSON Object with the information of the given display.
     * <p>
     * displayId - The id of the display.
     * name - The name of the display.
     * state - The display state.
     * rotation - The display rotation.
     * isValid - Whether the display is still valid.
     * flags - The raw display flags.
     * isSecure - Whether the secure flag is set.
     * isPresentation - Whether the presentation flag is set.
     * isPrivate - Whether the private flag is set.
     * refreshRate - The current refresh rate, in frames per second.
     * width, height - The physical size of the current display mode.
     *
     * @return The JSONObject with the information of the display, empty if the display is null.
     */
    public static JSONObject composeDisplayInfo(Display display) {
        // Fields are put in order. An exception in an early put stops the rest, so the object can
        // be partial. The refresh rate and the size each catch their own failures.
        JSONObject object = new JSONObject();

        if (display == null) {
            // Return an empty JSONObject if the display is null
            return object;
        }

        try {
            int flags = display.getFlags();
            object.put("displayId", display.getDisplayId());
            object.put("name", display.getName());
            object.put("state", display.getState());
            object.put("rotation", display.getRotation());
            object.put("isValid", display.isValid());
            object.put("flags", flags);
            object.put("isSecure", (flags & Display.FLAG_SECURE) != 0);
            object.put("isPresentation", (flags & Display.FLAG_PRESENTATION) != 0);
            object.put("isPrivate", (flags & Display.FLAG_PRIVATE) != 0);

            putRefreshRate(object, display);
            putPhysicalSize(object, display);
        } catch (Exception e) {
        }

        return object;
    }


    /**
     * Puts the refresh rate of the given display into the given {@link JSONObject}.
     *
     * @param object  the object in which the detail is to be put
     * @param display the given {@link Display}
     */
    private static void putRefreshRate(JSONObject object, Display display) {
        try {
            // Truncated, not rounded: 59.94 Hz is stored as 59.
            object.put("refreshRate", (int) display.getRefreshRate());
        } catch (Exception e) {
        }
    }


    /**
     * Puts the physical size of the given display, in pixels, into the given {@link JSONObject}.
     *
     * @param object  the object in which the detail is to be put
     * @param display the given {@link Display}
     */
    private static void putPhysicalSize(JSONObject object, Display display) {
        try {
            Display.Mode mode = display.getMode();

            // With no mode, width and height are left out of the object.
            if (mode == null) {
                return;
            }

            object.put("width", mode.getPhysicalWidth());
            object.put("height", mode.getPhysicalHeight());
        } catch (Exception e) {
        }
    }


    /**
     * Returns a {@link JSONArray} containing all the displays(except the primary screen) that
     * were found at startup.
     *
     * @return The JSONArray with all the relevant displays.
     */
    public static JSONArray getJsonArrayExternalDisplayInfo() {
        // The live static array is returned, so changes by callers show up in later calls. This
        // class only ever appends to it.
        return jsonArrayExternalDisplayInfo;
    }
}
