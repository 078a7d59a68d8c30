/*
 * Performs the SDK's one-time startup under a class-wide lock: it keeps the application context,
 * then starts the security, display, session, key, notification, crash and usage components in a
 * fixed order.
 */
package com.ralronia.aegis;

import android.content.Context;

import com.ralronia.aegis.core.telemetry.NotificationHelper;
import com.ralronia.aegis.core.datasource.AppContextHolder;
import com.ralronia.aegis.core.datasource.SdkStarter;
import com.ralronia.aegis.core.datasource.SecurityChecker;
import com.ralronia.aegis.core.session.OfflineKeyCounter;
import com.ralronia.aegis.core.session.SessionIdGenerator;
import com.ralronia.aegis.core.usage.ApiUsageLogger;

public final class VdoSdkInit {
    private static boolean initialized = false;


    private VdoSdkInit() {

    }

    /**
     * Initializes the SDK. Calls after the first successful one do nothing.
     * @param ctx a context; its application context is used
     */
    public static synchronized void init(Context ctx) {
        // A null context returns without setting the flag, so a later call with a real context can
        // still initialize.
        if (initialized || ctx == null) {
            return;
        }
        Context appContext = ctx.getApplicationContext();
        AppContextHolder.instance.init(appContext);
        SecurityChecker.init(ctx);

        ExternalDisplayMonitor.init(appContext);
        SessionIdGenerator.getInstance();
        OfflineKeyCounter.refreshKeyCounts();
        NotificationHelper.init(appContext);
        VdoCrashlytics.initialize(appContext);

        SdkStarter.instance.start(appContext);
        ApiUsageLogger.getInstance(appContext).recordUsage();

        // Set only after every step returns, so an exception leaves it false and the next call
        // repeats all steps.
        initialized = true;
    }

}
