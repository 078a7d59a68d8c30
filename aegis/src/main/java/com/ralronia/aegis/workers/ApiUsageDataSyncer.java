/*
 * Background work that reads the stored API usage records and posts them through
 * CrashLogSyncer.upload. Only after the server accepts them are they deleted, by the highest
 * lastId found.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.storage.DownloadStore;

import org.json.JSONArray;
import org.json.JSONException;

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
            long lastId = 0;
            for (int i = 0; i < usage.length(); i++) {
                // The highest lastId is taken whatever the records' order, so lastIds 7, 12 and 9
                // give 12.
                lastId = Math.max(lastId, usage.getJSONObject(i).getLong("lastId"));
            }
            // An effectively final copy, so the lambda passed as the on-success step can capture
            // it.
            long uploaded = lastId;
            return CrashLogSyncer.upload(getApplicationContext(), PATH, "usage", usage, () -> store.deleteUsage(uploaded));
        } catch (JSONException e) {
            return Result.failure();
        }
    }
}
