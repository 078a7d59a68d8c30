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
 * Uploads the API usage counts that ApiUsageLogger stored, and removes them once the server took
 * them.
 */
public class ApiUsageDataSyncer extends Worker {

    static final String PATH = "/api/usage";

    public ApiUsageDataSyncer(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        DownloadStore store = DownloadStore.getInstance(getApplicationContext());
        try {
            JSONArray usage = store.getUsage();
            if (usage.length() == 0) {
                return Result.success();
            }
            long lastId = 0;
            for (int i = 0; i < usage.length(); i++) {
                lastId = Math.max(lastId, usage.getJSONObject(i).getLong("lastId"));
            }
            JSONObject payload = new JSONObject()
                    .put("packageName", getApplicationContext().getPackageName())
                    .put("usage", usage);
            HttpResponse response = new NetworkClient(getApplicationContext())
                    .post(new URL(BuildConfig.BASE_URL_DEV + PATH), payload.toString());
            if (!response.isSuccessful()) {
                return Result.retry();
            }
            store.deleteUsage(lastId);
            return Result.success();
        } catch (JSONException | MalformedURLException e) {
            return Result.failure();
        }
    }
}
