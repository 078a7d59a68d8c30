package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.http.HttpResponse;
import com.ralronia.aegis.core.network.NetworkClient;
import com.ralronia.aegis.core.storage.DownloadStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Uploads the crash logs that VdoCrashlytics stored, and removes them once the server took them.
 */
public class CrashLogSyncer extends Worker {

    static final String PATH = "/api/crashlogs";

    public CrashLogSyncer(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        DownloadStore store = DownloadStore.getInstance(getApplicationContext());
        try {
            JSONArray logs = store.getCrashLogs();
            long lastId = logs.length() == 0 ? 0 : logs.getJSONObject(logs.length() - 1).getLong("id");
            return upload(getApplicationContext(), PATH, "logs", logs, () -> store.deleteCrashLogs(lastId));
        } catch (JSONException e) {
            return Result.failure();
        }
    }

    /**
     * Posts the stored {@code items} under {@code key}, with the app's package name, to the path on
     * BuildConfig's base URL; {@code taken} removes them from the store once the server took them.
     * Nothing stored is nothing to do; a refused upload is retried later.
     */
    static Result upload(Context context, String path, String key, JSONArray items, Runnable taken) {
        if (items.length() == 0) {
            return Result.success();
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("packageName", context.getPackageName())
                    .put(key, items);
            HttpResponse response = new NetworkClient(context)
                    .post(new URL(BuildConfig.BASE_URL_DEV + path), payload.toString());
            if (!response.isSuccessful()) {
                return Result.retry();
            }
            taken.run();
            return Result.success();
        } catch (JSONException | MalformedURLException e) {
            return Result.failure();
        }
    }
}
