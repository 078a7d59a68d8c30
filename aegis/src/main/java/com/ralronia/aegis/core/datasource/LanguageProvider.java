package com.ralronia.aegis.core.datasource;

import android.content.Context;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Texts the SDK shows, and the language and toolkit it reports.
 */
public final class LanguageProvider {

    public static final LanguageProvider instance = new LanguageProvider();

    /** Info on a toolkit the SDK is wrapped in; null when the app uses the SDK directly. */
    private volatile JSONObject toolkitInfo;

    private LanguageProvider() {
    }

    /** The text under {@code key}; the SDK ships it as the string resource {@code resId}. */
    public String getString(Context context, String key, int resId) {
        return context.getString(resId);
    }

    public JSONObject getToolkitInfo() {
        return toolkitInfo;
    }

    public static String getDefaultLanguage() {
        return Locale.getDefault().toLanguageTag();
    }
}
