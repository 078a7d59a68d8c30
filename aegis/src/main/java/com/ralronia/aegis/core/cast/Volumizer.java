package com.ralronia.aegis.core.cast;

/**
 * Reads and sets one volume (the phone's media volume or the cast device's) and reports its
 * changes between {@link #start()} and {@link #stop()}.
 */
public interface Volumizer {

    /** Reports the current volume, then every change, to the listener. */
    void start();

    /** Stops reporting changes. */
    void stop();

    /** Sets the volume, from 0 to the maximum last reported. */
    void setVolume(int value);

    interface VolumeListener {
        void onVolumeChanged(int currentValue, int maxValue);
    }
}
