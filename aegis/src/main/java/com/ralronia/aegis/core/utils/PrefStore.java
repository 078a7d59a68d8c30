package com.ralronia.aegis.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own key-value settings, kept in a private SharedPreferences file.
 */
public final class PrefStore {

    private static volatile PrefStore instance;

    private final SharedPreferences prefs;

    private PrefStore(Context context) {
        prefs = context.getSharedPreferences("vdo_prefs", Context.MODE_PRIVATE);
    }

    public static PrefStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefStore.class) {
                if (instance == null) {
                    instance = new PrefStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** The value stored under {@code key}, or null. */
    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
