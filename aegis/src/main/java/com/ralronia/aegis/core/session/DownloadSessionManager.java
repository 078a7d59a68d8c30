/*
 * Keeps one reporting session per downloaded media id and turns download progress and status
 * changes into markers on it. A session is opened lazily on the first event whose metadata carries
 * "dss.lictokenparams" JSON holding playbackInfo and token. Metadata failures recorded before a
 * session exists are queued by key. They are flushed as "metaFailed" markers when a later download
 * event finds a session for that id. A "downloadRemoved" event sends its marker, then closes and
 * drops the session and clears the download's store entry. Every map access happens under the
 * instance monitor.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.download.DownloadMetadata;
import com.ralronia.aegis.core.storage.DownloadStore;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionManager {

    private static final String TAG = "DownloadSessionManager";
    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from creating
     * separate managers.
     */
    private static DownloadSessionManager instance = null;

    /**
     * Keyed by media id, with at most one session per id because openSession skips ids already
     * present.
     */
    private final Map<String, Session> sessions;
    /**
     * Per-key queues of failure records waiting for a session; a key's whole list is removed from
     * the map when it is flushed.
     */
    private Map<String, ArrayList<JSONObject>> pendingMetadata;

    private DownloadSessionManager() {
        this.sessions = new HashMap();
        this.pendingMetadata = new HashMap();
    }

    public static synchronized DownloadSessionManager getInstance() {
        if (instance == null) {
            instance = new DownloadSessionManager();
        }
        return instance;
    }

    private void openSession(final Context context, final String mediaId, final DownloadMetadata metadata, final DownloadRequest downloadRequest, final String localStorageFolder) {
        // Both an existing session and missing metadata make this a no-op, so calling it on every
        // event costs little once a session exists.
        if (!sessions.containsKey(mediaId) && metadata != null) {
            final String tokenParams = metadata.getValue("dss.lictokenparams");
            if (tokenParams != null) {
                try {
                    final JSONObject jsonObject = new JSONObject(tokenParams);
                    // getString throws JSONException when playbackInfo or token is missing. The
                    // exception is only logged and no session is stored, so the next event tries
                    // again.
                    this.createSession(context, mediaId, jsonObject.getString("playbackInfo"), jsonObject.getString("token"), SessionHelper.getClipstatId(context), downloadRequest, localStorageFolder);
                } catch (JSONException e) {
                    CoreUtils.logError(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Without a request, userNotes stays null. If creation throws, nothing is stored and the next
     * event retries.
     */
    private void createSession(final Context context, final String mediaId, final String playbackInfo, final String token, final String clipstatId, final DownloadRequest downloadRequest, final String localStorageFolder) {
        String userNotes = null;
        if (downloadRequest != null) {
            userNotes = downloadRequest.downloadSelections.downloadOptions.userNotes;
        }
        // Download sessions are always created with enabled set to false.
        boolean enabled = false;
        try {
            final Session session = SessionHelper.createDownloadRequest(context, mediaId, playbackInfo, token, clipstatId, downloadRequest, localStorageFolder, userNotes, enabled);
            // The session is stored only after creation succeeds, so a failure leaves the id
            // absent from the map.
            sessions.put(mediaId, session);
        } catch (Session.SessionException e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    private void clearDownloadStore(final Context context, final String id) {
        // Reached only for a downloadRemoved event, after any matching session has been closed.
        DownloadStore.getInstance(context).removeEntry(id);
    }

    public synchronized void onDownloadEvent(final Context context, final Download download, final String eventName, final DownloadRequest downloadRequest) {
        // Opens the session before the event is built, so even the first event for a download can
        // be sent.
        this.openSession(context, download.request.id, DownloadMetadata.fromDownload(download, context), downloadRequest, DownloadStatus.getDownloadStatus(download).localStorageFolder);
        final DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
        JSONObject event = null;
        try {
            event = new JSONObject();
            event.put("status", downloadStatus.status);
            event.put("totalSizeBytes", downloadStatus.totalSizeBytes);
            event.put("bytesDownloaded", downloadStatus.bytesDownloaded);
            event.put("downloadPercent", downloadStatus.downloadPercent);
            event.put("lastModifiedTimestamp", downloadStatus.lastModifiedTimestamp);
            DeviceInfo.logInfo(TAG, "save event " + eventName);
            final String mediaId = downloadStatus.mediaInfo.mediaId;
            final Session session = sessions.get(mediaId);
            if (session != null) {
                session.sendMarker(eventName, event.toString());
                // Queued records are flushed only here, after this event's own marker. Failures
                // for a media id therefore wait until a download event arrives while its session
                // exists. Removing the list from the map means each record is sent only once.
                final ArrayList<JSONObject> metaList = pendingMetadata.remove(mediaId);
                if (metaList != null) {
                    for (JSONObject eventObject : metaList) {
                        session.sendMarker("metaFailed", eventObject.toString());
                    }
                }
            }
            if (eventName.equals("downloadRemoved")) {
                // The downloadRemoved marker has already been sent above before the session is
                // removed and closed here. The store entry is cleared whether or not a session
                // existed.
                final Session removedSession = sessions.remove(download.request.id);
                if (removedSession != null) {
                    removedSession.close();
                }
                this.clearDownloadStore(context, download.request.id);
            }
        } catch (JSONException e) {
            DeviceInfo.logDebug(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Works like onDownloadEvent but for status changes that carry a reason. It does not flush
     * queued failure records; those stay pending until a download event.
     */
    public synchronized void onStatusEvent(Context context, DownloadStatus statusData, String eventName, DownloadMetadata metadata, final DownloadRequest downloadRequest, final String localStorageFolder) {
        JSONObject dataObject;
        this.openSession(context, statusData.mediaInfo.mediaId, metadata, downloadRequest, localStorageFolder);
        try {
            dataObject = new JSONObject();
            dataObject.put("status", statusData.status);
            dataObject.put("reason", statusData.reason);
            dataObject.put("reasonDescription", statusData.reasonDescription);
            dataObject.put("lastModifiedTimestamp", statusData.lastModifiedTimestamp);
            DeviceInfo.logInfo(TAG, "save event " + eventName);
            final Session session = sessions.get(statusData.mediaInfo.mediaId);
            if (session != null) {
                session.sendMarker(eventName, dataObject.toString());
            }
        } catch (JSONException e) {
            DeviceInfo.logDebug(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds the record outside the lock and appends it under the same monitor the synchronized
     * event methods use, so an append never interleaves with a flush in onDownloadEvent. Records
     * for the same key keep their arrival order.
     */
    public void recordMetaFailure(final String key, final int statusCode, final String metaUrl, final boolean isCronetEnabled, final String stackTrace) {
        JSONObject eventObject = null;
        try {
            eventObject = new JSONObject();
            eventObject.put("metaUrl", metaUrl);
            eventObject.put("statusCode", statusCode);
            eventObject.put("isCronetEnabled", isCronetEnabled);
            eventObject.put("stackTrace", stackTrace);
            synchronized (this) {
                // getOrDefault yields a fresh list for a new key and put stores it; for a known
                // key, put stores the same list again.
                final ArrayList<JSONObject> sessionEvents = this.pendingMetadata.getOrDefault(key, new ArrayList<JSONObject>());
                sessionEvents.add(eventObject);
                this.pendingMetadata.put(key, sessionEvents);
            }
        } catch (JSONException ex) {
            DeviceInfo.logDebug(DownloadSessionManager.TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Queues records the same way as recordMetaFailure, holding a cause and the rejected metadata
     * text. Both kinds are flushed as "metaFailed" markers.
     */
    public void recordInvalidMeta(final String key, final String cause, final String invalidMeta) {
        JSONObject eventObject = null;
        try {
            eventObject = new JSONObject();
            eventObject.put("cause", cause);
            eventObject.put("invalidMeta", invalidMeta);
            synchronized (this) {
                final ArrayList<JSONObject> sessionEvents = this.pendingMetadata.getOrDefault(key, new ArrayList<JSONObject>());
                sessionEvents.add(eventObject);
                this.pendingMetadata.put(key, sessionEvents);
            }
        } catch (JSONException ex) {
            DeviceInfo.logDebug(DownloadSessionManager.TAG, Log.getStackTraceString(ex));
        }
    }
}
