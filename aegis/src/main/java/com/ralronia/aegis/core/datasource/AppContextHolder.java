package com.ralronia.aegis.core.datasource;

import android.content.Context;

/**
 * Holds the application context for the parts of the SDK that have none of their own.
 */
public final class AppContextHolder {

    public static final AppContextHolder instance = new AppContextHolder();

    private volatile Context context;

    private AppContextHolder() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }
}
