package com.ralronia.aegis.core.drm;

import android.content.Context;

/**
 * Keeps the remaining durations of the last offline licence that playback checked.
 */
public final class LicenseStore {

    private static final String PREFS = "vdo_license_store";

    private LicenseStore() {
    }

    /**
     * Saves the seconds left of the licence and of its playback window (-1 when unknown), with
     * the time they were read.
     */
    public static void saveLicenseDuration(Context context, long licenseRemainingSec, long playbackRemainingSec) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("licenseRemainingSec", licenseRemainingSec)
                .putLong("playbackRemainingSec", playbackRemainingSec)
                .putLong("savedAt", System.currentTimeMillis())
                .apply();
    }
}
