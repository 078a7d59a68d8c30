package com.ralronia.aegis.core.datasource;

import android.content.Context;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

/**
 * The SDK's device-integrity check: starts computing the signal that AppAnalytics.getToken reads.
 */
public final class SecurityChecker {

    private SecurityChecker() {
    }

    public static void init(Context context) {
        AppAnalytics.report(context);
    }
}
