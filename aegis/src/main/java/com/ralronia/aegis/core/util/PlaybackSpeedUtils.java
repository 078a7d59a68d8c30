package com.ralronia.aegis.core.util;

/**
 * Helpers for the playback speed options.
 */
public final class PlaybackSpeedUtils {

    private PlaybackSpeedUtils() {
    }

    /**
     * @return the position of {@code value} in {@code values}, or -1 when it is not there
     */
    public static int indexOf(float[] values, float value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
