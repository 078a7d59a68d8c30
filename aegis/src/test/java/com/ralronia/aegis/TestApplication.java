package com.ralronia.aegis;

import android.app.Application;

/**
 * The tests' application (robolectric.properties). A device gives an app's ApplicationInfo its
 * process name; Robolectric leaves it unset when the manifest's application has meta-data (the
 * Cast options provider), and WorkManager then runs no work, taking this for another process.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (getApplicationInfo().processName == null) {
            getApplicationInfo().processName = getPackageName();
        }
    }
}
