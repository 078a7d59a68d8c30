/*
 * Tracks and sets the phone's music-stream volume for one listener. start registers a settings
 * observer and reports once; after that, each settings change reports the current and maximum
 * stream volume again, until stop unregisters the observer.
 */
package com.ralronia.aegis.core.cast;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * The phone's media volume. Android keeps the stream volumes in the system settings, so a change
 * made elsewhere (the volume keys) is heard through those settings.
 */
public class LocalVolumizer implements Volumizer {

    private final Context context;

    private final AudioManager audioManager;

    private final VolumeListener listener;

    /**
     * The main-looper handler makes onChange, and so the listener, run on the main thread. The
     * observer is registered for all descendants of the system settings URI, so a change to any
     * setting triggers a report, not only a volume change.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            report();
        }
    };

    public LocalVolumizer(Context context, VolumeListener listener) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    @Override
    public void start() {
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        report();
    }

    @Override
    public void stop() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void setVolume(int value) {
        // Flags of 0 show no system volume panel. The value is in the stream's own steps, from 0
        // to getStreamMaxVolume, not a percentage.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    private void report() {
        listener.onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }
}
