/*
 * Downloads one video for offline use as numbered .ts fragments, appending each fragment's bytes
 * in order to one file named by the video id and tracking progress in the offline_vdos table.
 * onHandleIntent copies intent extras into fields, empties the target file, inserts a fresh row,
 * then runs downloadFragments, which requests each fragment in turn. Each success appends to the
 * file, refreshes the notification, reports progress and appends the fragment's byte length to the
 * row. A failure sets downloadFailed, which stops the loop before the next fragment.
 */
package com.ralronia.aegis.player;

import android.app.IntentService;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.storage.database.DbHelper;
import com.ralronia.aegis.player.internal.PlayerLog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VdoIntentService
 * Responsible for download service which can keep running in background as a foreground service
 * <h2>intent extras handled</h2>
 *  metaString - json object string containing meta info about vdo
 *  cloudFrontHostName - host name of the cloudfront domain
 *  localPathToFolder - the absolute path to folder on local drive where download files are to be placed
 *  OTP - otp for the video file
 *  fragTimes - (optional) fragment times string
 *  selectedReso - download resolution selected from UI
 *  fragmentCount - number of data fragments in the video file
 *  cookieString - cookie string passed as http request cookie header
 *  notifTitle - title of ongoing download notification
 *  notifText - text of ongoing download notification
 */
@Deprecated
final class VdoIntentService extends IntentService {

    public class LocalBinder extends Binder {

    }

    /**
     * Fields below hold per-download state copied from the current intent; IntentService hands its
     * queued intents one at a time to the same instance, so onHandleIntent resets the counters and
     * flags before each download.
     */
    private DbHelper dbHelper;
    private File localFile;
    private SyncHttpClient httpClient;
    private Handler handler;

    private IBinder binder;
    private VdoDownloader.ServiceCallbacksListener callbacksListener;

    /**
     * Intents whose videoId is in this list are skipped at the start of onHandleIntent.
     */
    private ArrayList<String> completedVideoIds = new ArrayList<>();

    private boolean isSetUp;

    private boolean downloadFailed;
    private boolean isDownloading;

    /**
     * fragsDone counts fragments written in the current download and drives the percentage;
     * fragmentRetries counts consecutive status-0 failures and is reset by each success;
     * fragmentIndex is the loop position shared between downloadFragments and the request
     * callbacks.
     */
    private int fragsDone;
    private int fragmentRetries;
    private static final int MAX_FRAGMENT_RETRIES = 3;
    private int fragmentIndex;
    private String fragTimes;
    private int fragmentCount;
    private int resolution;
    private int notifResId;
    private String cloudFrontHostName;
    private String localPathToFolder;
    private String cookieString;
    private String metaString;
    private String notifTitle;
    private String notifText;
    private String videoId;
    private String otp;

    private String videoTitle;
    private String videoHash;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread that runs onCreate, so runnables posted to it from onHandleIntent
        // run on that thread rather than the worker thread.
        handler = new Handler();
        dbHelper = new DbHelper(getApplicationContext());
        // SyncHttpClient makes each get call block the calling thread and runs the response
        // handler's callbacks on it, so fragments download strictly one after another.
        httpClient = new SyncHttpClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), "onStartCommand called");
        return super.onStartCommand(intent, flags, startId);
    }

    public IBinder onBind(Intent intent) {
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), "service onBind");
        return binder;
    }

    /**
     * With the listener cleared, later progress, error and completion reports are dropped; every
     * caller checks callbacksListener for null first.
     */
    public boolean onUnbind(Intent intent) {
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), "service onUnbind");
        this.callbacksListener = null;
        return super.onUnbind(intent);
    }

    private void notifyProgress(int progress) {
        if(callbacksListener != null) {
            callbacksListener.downloadProgress(this.videoId, progress);
        }
    }

    /**
     * Runs on the IntentService worker thread for each queued intent and returns only after every
     * fragment has been tried, because all network calls below are synchronous.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), "onHandleIntent called");

        if(completedVideoIds.contains(intent.getStringExtra("videoId"))) {
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), "skipping download for videoId: " + intent.getStringExtra("videoId"));
            return;
        }

        // Resetting here matters because the instance is reused across queued intents; without it
        // a second download would continue from the previous fragmentIndex and fragsDone.
        isDownloading = true;
        downloadFailed = false;
        fragmentIndex = 0;
        isSetUp = false;
        fragsDone = 0;

        metaString = intent.getStringExtra("metaString");
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), "meta string: " + metaString);
        this.cloudFrontHostName = intent.getStringExtra("cloudFrontHostName");

        this.cookieString = intent.getStringExtra("cookieString");
        this.notifTitle = intent.getStringExtra("notifTitle");
        this.notifText = intent.getStringExtra("notifText");
        this.otp = intent.getStringExtra("OTP");
        // Missing extras fall back to resolution 100 and zero fragments; with zero fragments
        // downloadFragments requests nothing and still reports downloadComplete.
        this.resolution = intent.getIntExtra("selectedReso", 100);
        this.fragmentCount = intent.getIntExtra("fragmentCount", 0);
        this.localPathToFolder = intent.getStringExtra("localPathToFolder");
        this.videoId = intent.getStringExtra("videoId");

        this.videoHash = intent.getStringExtra("videoHash");
        this.videoTitle = intent.getStringExtra("videoTitle");

        if(intent.hasExtra("fragTimes")) {
            this.fragTimes = intent.getStringExtra("fragTimes");
        } else {
            this.fragTimes = null;
        }

        httpClient.addHeader("Cookie", this.cookieString);

        this.notifResId = intent.getIntExtra("notifResId", R.drawable.logo_thumb);

        // getResourceName throws Resources.NotFoundException for an id that names no resource, so
        // an invalid icon from the intent is replaced by the bundled default before any
        // notification is built.
        try {
            getResources().getResourceName(this.notifResId);
        } catch (Resources.NotFoundException e) {
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), Log.getStackTraceString(e));
            this.notifResId = R.drawable.logo_thumb;
        }

        // updateNotification reuses id 100, so each progress update replaces this notification
        // instead of adding another.
        int notifId = 100;
        startForeground(notifId, buildNotification(0));

        // Reads the same extra as the videoId field; this local copy names the output file.
        String videoId = intent.getStringExtra("videoId");

        File folder = new File(localPathToFolder);
        if(folder.exists() && folder.isDirectory()) {
            localFile = new File(folder.getPath() + File.separator + videoId);
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), "local file path: " + localFile.getPath());
        } else {
            // abortDownload sends the downloadError callback for a missing folder.
            abortDownload("Folder does not exist.");
            return;
        }

        // The file is emptied first because every fragment is written in append mode; bytes left
        // from an earlier attempt would otherwise precede fragment 0.
        try {
            if(localFile.exists()) {
                boolean deleted = localFile.delete();
                // delete can return false for a file that is already gone, so only a file that
                // still exists counts as a disk error.
                if(!deleted && localFile.exists()) {
                    throw new IOException("Error writing to local disk.");
                }
            }
            localFile.createNewFile();
        } catch (IOException e) {
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), Log.getStackTraceString(e));
            abortDownload("Error writing to local disk.");
            return;
        }

        // insertDownloadRecord has already called abortDownload when it returns false.
        if(!insertDownloadRecord()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                PlayerLog.debug(VdoIntentService.class.getSimpleName(), "download started");
            }
        });

        downloadFragments();

        handler.post(new Runnable() {
            @Override
            public void run() {
                PlayerLog.debug(VdoIntentService.class.getSimpleName(), "download finished");
            }
        });

        // Reached after success and after a fragment failure alike; the notification is removed in
        // both cases.
        isDownloading = false;
        stopForeground(true);
    }

    /**
     * Progress is on a 0 to 100 scale, and setOnlyAlertOnce keeps the repeated progress updates
     * from alerting again.
     */
    private Notification buildNotification(int progress) {
        return new Notification.Builder(this)
                .setSmallIcon(notifResId)
                .setContentTitle(notifTitle)
                .setContentText(notifText)
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void updateNotification(int progress) {
        startForeground(100, buildNotification(progress));
    }

    private void downloadFragments() {
        // fragmentIndex is a field, so the url built here and any retry of it use the same index.
        for(; fragmentIndex < fragmentCount; fragmentIndex++) {
            // downloadFailed is set synchronously inside the previous request's callbacks, so a
            // failed fragment stops the loop before the next request.
            if(this.downloadFailed) break;
            String baseUrl;
            if(otp.startsWith("20160313")) {
                baseUrl = String.format(Locale.US, "https://%s/data/%s/a3/%d/_%d.ts",
                        this.cloudFrontHostName, this.videoHash, this.resolution, this.fragmentIndex);
            } else {
                baseUrl = String.format(Locale.US, "https://%s/data/%s.%d.a3/_%d.ts",
                        this.cloudFrontHostName, this.videoHash, this.resolution, this.fragmentIndex);
            }
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), "trying for " + this.resolution + " : " + this.fragmentIndex);
            startFragmentDownload(baseUrl, fragmentIndex);
        }
        // Completion is reported only when no fragment failed.
        if (this.callbacksListener != null && !this.downloadFailed) {
            this.callbacksListener.downloadComplete(this.videoId);
        }
    }

    // retries itself, at most MAX_FRAGMENT_RETRIES times in a row, when the request fails
    // without a status code
    private void startFragmentDownload(final String url, final int fragmentIndex) {
        // Returns only after the request and any retries have finished, because SyncHttpClient
        // runs the handler callbacks before get returns.
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), "startFragmentDownload for " + fragmentIndex + " beginning with url " + url);

        httpClient.get(url, null, new BinaryHttpResponseHandler() {
            long lastBytesWritten = 0; // not used
            @Override
            public String[] getAllowedContentTypes() {
                // BinaryHttpResponseHandler rejects responses whose content type matches none of
                // these patterns; the single pattern .* accepts any type.
                return new String[]{".*"};
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseData) {
                boolean okay = true;
                String cause = null;
                // A success ends a run of failures, so the retry budget starts fresh for the next
                // fragment.
                fragmentRetries = 0;
                try {
                    PlayerLog.debug(VdoIntentService.class.getSimpleName(), "yay! another fragment downloaded");
                    // Append mode adds this fragment after those already written, keeping fragment
                    // order in the file; the stream is closed in finally and a failed close is
                    // only logged.
                    FileOutputStream sos = new FileOutputStream(localFile, true);
                    try {
                        sos.write(responseData);
                    } finally {
                        try {
                            sos.close();
                        } catch (IOException e) {
                            PlayerLog.error(VdoIntentService.class.getSimpleName(), Log.getStackTraceString(e));
                        }
                    }
                    VdoIntentService.this.fragsDone++;

                    // Integer percentage: with 8 fragments, the third success gives 3 * 100 / 8 =
                    // 37.
                    int progress = (VdoIntentService.this.fragsDone) * 100 / fragmentCount;
                    // UI callbacks:
                    updateNotification(progress);
                    notifyProgress(progress);

                    // Records this fragment's byte length in the row; a false result fails the
                    // download just as a write exception does.
                    okay = updateDbProgress(VdoIntentService.this.fragsDone, responseData.length);
                    if(!okay) {
                        cause = "Internal error";
                    }
                } catch (Exception e) {
                    PlayerLog.debug(VdoIntentService.class.getSimpleName(), "error : " + Log.getStackTraceString(e));
                    cause = "Internal error";
                    okay = false;
                }
                // Setting downloadFailed makes downloadFragments stop before the next index.
                if(!okay) {
                    VdoIntentService.this.downloadFailed = true;
                    if(callbacksListener != null) {
                        callbacksListener.downloadError(VdoIntentService.this.videoId, cause);
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, final long totalSize) {
                lastBytesWritten = bytesWritten;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                PlayerLog.debug(VdoIntentService.class.getSimpleName(), "ALERT! ALERT!! Data download failed! Status is " + String.valueOf(statusCode) + "  RETRYING");

                // Status 0 means no HTTP response arrived; the same url and index are requested
                // again, up to MAX_FRAGMENT_RETRIES times. Any real status ends the download.
                if(statusCode == 0 && fragmentRetries++ < MAX_FRAGMENT_RETRIES) {
                    startFragmentDownload(url, fragmentIndex);
                } else {
                    PlayerLog.debug(VdoIntentService.class.getSimpleName(), "status " + statusCode + ", exiting");
                    VdoIntentService.this.downloadFailed = true;
                    // A 403 is reported as an expired session; any other non-zero status, or a
                    // fourth consecutive status-0 failure, is reported as a network error.
                    String cause = statusCode == 403? // permission denied
                            "Permission denied: session expired.":
                            "Network error.";
                    if(callbacksListener != null) {
                        callbacksListener.downloadError(VdoIntentService.this.videoId, cause);
                    }
                }
            }
        });
    }

    // called only once, before starting downloading operations
    private boolean insertDownloadRecord() {
        // initial db setup related operations
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insert new db row
        String mediaId, filePath, title, description, vdoName;
        int duration, downloadStatus, status, mobileReso;
        // Reads id, title, description, duration and status from metaString; a missing key or
        // malformed JSON aborts the download.
        try {
            JSONObject jsonObj = new JSONObject(metaString);
            mediaId = jsonObj.getString("id");
            filePath = localFile.getPath();
            title = jsonObj.getString("title");
            description = jsonObj.getString("description");
            vdoName = "NA";
            // Example: a duration of 125 seconds is stored as 125000.
            duration = jsonObj.getInt("duration") * 1000; // seconds --> millisecs. assume duration is never too long
            downloadStatus = 0; // download in progress
            status = jsonObj.getInt("status");
            mobileReso = this.resolution;

        } catch (JSONException e) {
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), "Error extracting meta data info: " + e.getMessage());
            abortDownload("Error extracting meta data info.");
            return false;
        }

        // delete old rows having same mediaId, if any.
        String table = "offline_vdos";
        String whereClause = "mediaId LIKE ?";
        String[] whereArgs = { String.valueOf(mediaId) };
        // Removing earlier rows for the same mediaId leaves a single row per video, which
        // updateDbProgress needs because it accepts only exactly one updated row.
        int deletedRows = db.delete(table, whereClause, whereArgs);
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), deletedRows==0?
                "No old DB rows with same videoId found." : (deletedRows + " rows in DB with same videoId deleted."));

        // create new db row
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("filePath", filePath);
        values.put("title", title);
        values.put("description", description);
        values.put("durationMs", duration);
        values.put("downloadStatus", downloadStatus);
        values.put("status", status);
        values.put("mobileReso", mobileReso);
        // NA marks an empty length list; appendFragLen replaces it with a JSON array at the first
        // fragment.
        values.put("fragLenArray", "NA");

        long rowId = db.insert(table, null, values);
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), rowId==-1? "DB row creation ERROR" : ("DB row created. Row id = " + rowId));

        if(rowId == -1) {
            abortDownload("Could not update local database");
            return false;
        }
        return true;
    }

    /**
     * Reads the row's fragLenArray, appends this fragment's length and writes it back, also
     * setting downloadStatus to 1 when fragmentsDone equals fragmentCount. The row is looked up by
     * videoId, so it matches the row from insertDownloadRecord only when the intent's videoId
     * equals the meta id. Returns false if the row is missing, the stored value can't be extended
     * or the update changes anything other than exactly one row.
     */
    private boolean updateDbProgress(int fragmentsDone, int writtenDataLength) {
        boolean success = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // retrieve old fragTimes/fragLen value
        String oldValue = queryFragLen(db, videoId);
        if(oldValue == null) {
            db.close();
            return false;
        }

        // extract new fragLen value from  old value.
        String newValue;
        try {
            newValue = appendFragLen(oldValue, writtenDataLength);
        } catch (Exception e) {
            PlayerLog.error(VdoIntentService.class.getSimpleName(), "error making new fragLen value: " + Log.getStackTraceString(e));
            db.close();
            return false;
        }
        PlayerLog.debug(VdoIntentService.class.getSimpleName(), "new len value: " + newValue);

        // set values
        ContentValues values = new ContentValues();
        values.put("fragLenArray", newValue);
        if(fragmentsDone == fragmentCount) {
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), "last fragment downloaded, updating download status as well");
            values.put("downloadStatus", 1);
        }
        // clauses
        String table = "offline_vdos";
        String whereClause = "mediaId LIKE ?";
        String[] whereArgs = { String.valueOf(videoId) };
        // update and check
        int count = db.update(table, values, whereClause, whereArgs);
        if(count == 1) {
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), "DB fragsDone update OK. 1 row updated");
            success = true;
        } else {
            PlayerLog.debug(VdoIntentService.class.getSimpleName(), "DB fragsDone update ERROR. count = " + count);
        }
        db.close();
        // return success status
        return success;
    }

    /**
     * Returns null when the query yields no cursor or no rows; getColumnIndexOrThrow throws if
     * fragLenArray is absent, which the catch in onSuccess turns into an internal error.
     */
    private String queryFragLen(SQLiteDatabase db, String mediaId) {
        String[] projection = new String[0];
        String selection = "mediaId = ?";
        String[] arguments = {
                mediaId
        };
        Cursor returnedRows = db.query("offline_vdos", projection, selection, arguments, null, null, null);

        if(returnedRows == null) {
            return null;
        }
        if(!returnedRows.moveToFirst()) {
            PlayerLog.error(VdoIntentService.class.getSimpleName(), "Alert! Returned cursor is empty.");
            returnedRows.close();
            return null;
        }
        // the fragLen value is read from the row
        String res = returnedRows.getString(returnedRows.getColumnIndexOrThrow("fragLenArray"));

        returnedRows.close();
        return res;
    }

    /**
     * Example: NA with 1880 gives [1880], then [1880] with 2040 gives [1880,2040]; a value that is
     * neither NA in any case nor a JSON array throws JSONException.
     */
    private String appendFragLen(String oldValue, int newLength) throws JSONException {
        if(oldValue == null) {
            throw new IllegalArgumentException("oldValue is null");
        }
        if(oldValue.equalsIgnoreCase("NA")) {
            JSONArray jArray = new JSONArray();
            jArray.put(newLength);
            return jArray.toString();
        } else {
            JSONArray jArray = new JSONArray(oldValue);
            jArray.put(newLength);
            return jArray.toString();
        }
    }

    /**
     * Called for setup failures in onHandleIntent and insertDownloadRecord; it reports msg to any
     * listener, cancels outstanding requests, leaves the foreground state and stops the service.
     */
    private void abortDownload(String msg) {
        if(this.callbacksListener != null) {
            this.callbacksListener.downloadError(videoId, msg);
        }
        httpClient.cancelAllRequests(true);
        stopForeground(true);
        stopSelf();
    }
}
