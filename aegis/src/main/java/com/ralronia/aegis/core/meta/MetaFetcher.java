package com.ralronia.aegis.core.meta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ralronia.aegis.core.datasource.LanguageProvider;
import com.ralronia.aegis.core.http.HttpResponse;
import com.ralronia.aegis.core.network.NetworkCallback;
import com.ralronia.aegis.core.network.NetworkClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the meta of a video from the meta API and reports the outcome to a
 * {@link MetaCallback} on the main thread.
 */
public class MetaFetcher {

    /** Every method runs on the main thread; tag is the one given to fetch. */
    public interface MetaCallback {
        void onMetaReceived(Object tag, int finalResponseCode, String response, long downloadTimeSpent,
                            String metaUrl, String locale);

        /** finalResponseCode is -1 when no HTTP response came back (then error says why). */
        void onMetaNotReceived(Object tag, int finalResponseCode, String meta, Throwable error,
                               String metaUrl, String locale);

        /** One URL failed; told before onMetaNotReceived. */
        void onMetaUrlFailed(Object tag, int statusCode, String url, boolean isCronetEnable, String stackTrace);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public MetaFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Requests url, then tells callback, unless {@link #cancel()} was called first. The locale
     * the callback gets is languageCode, or the device's language when it is null.
     */
    public void fetch(String url, String languageCode, Object tag, MetaCallback callback) {
        final String locale = languageCode != null ? languageCode : LanguageProvider.getDefaultLanguage();
        final long start = SystemClock.elapsedRealtime();
        URL metaUrl;
        try {
            metaUrl = new URL(url);
        } catch (MalformedURLException e) {
            post(() -> {
                callback.onMetaUrlFailed(tag, -1, url, false, Log.getStackTraceString(e));
                callback.onMetaNotReceived(tag, -1, null, e, url, locale);
            });
            return;
        }
        new NetworkClient(context).getAsync(metaUrl, new NetworkCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                String meta = response.getResponse() != null ? response.getResponse() : "";
                long spent = SystemClock.elapsedRealtime() - start;
                post(() -> callback.onMetaReceived(tag, response.getCode(), meta, spent, url, locale));
            }

            @Override
            public void onFailure(HttpResponse response) {
                String detail = response.getException() != null
                        ? Log.getStackTraceString(response.getException()) : String.valueOf(response.getExceptionDetail());
                post(() -> {
                    callback.onMetaUrlFailed(tag, response.getCode(), url, false, detail);
                    callback.onMetaNotReceived(tag, response.getCode(), response.getResponse(),
                            response.getException(), url, locale);
                });
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(() -> {
            if (!cancelled) runnable.run();
        });
    }

    /** Drops the outcome of the request in flight; its callback is not told. */
    public void cancel() {
        cancelled = true;
    }
}
