/*
 * Background WorkManager job that removes one offline media item. It reads the media id from the
 * job's input data. On API 21 and above it removes the download through the download manager, then
 * deletes the store's record, and asks to be retried while the store does not yet hold that id.
 */
package com.ralronia.aegis.ui.workers;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.store.OfflineMediaStore;
import com.ralronia.aegis.offline.VdoDownloadManager;

public class DeleteOfflineMediaWorker extends Worker {

    private final String mediaId;

    public DeleteOfflineMediaWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        // This is null when the input data has no media_id key.
        mediaId = params.getInputData().getString("media_id");
    }

    @NonNull
    @Override
    public Result doWork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            OfflineMediaStore store = OfflineMediaStore.getInstance(getApplicationContext());
            VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(getApplicationContext());

            // Only delete once the store knows the media; otherwise try again later
            if (store.hasMedia(mediaId)) {
                downloadManager.remove(mediaId);
                store.deleteMedia(mediaId);
                return Result.success();
            }
            else {
                return Result.retry();
            }
        }
        // Below API 21 nothing is deleted, yet the job reports success, so WorkManager does not
        // reschedule it.
        return Result.success();
    }
}
