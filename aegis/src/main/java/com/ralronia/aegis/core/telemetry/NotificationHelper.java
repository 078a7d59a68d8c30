/*
 * Keeps one process-wide NotificationManager, fetched once from the application context through
 * double-checked locking on a volatile field. init creates the low-importance channel on Android O
 * and later, where channels exist. clear cancels the notification posted under NOTIFICATION_ID.
 * Both do nothing when the system returns no manager.
 */
package com.ralronia.aegis.core.telemetry;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The SDK's notification channel; {@link #clear()} takes the SDK's notification down.
 */
public final class NotificationHelper {

    static final String CHANNEL_ID = "vdo_sdk";
    static final int NOTIFICATION_ID = 0x7d0;

    private static volatile NotificationHelper instance;

    private final NotificationManager manager;

    private NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void init(Context context) {
        NotificationHelper helper = getInstance(context);
        if (helper.manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            helper.manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    // Only the application context is used, so this singleton never holds an
                    // Activity alive.
                    instance = new NotificationHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void clear() {
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
