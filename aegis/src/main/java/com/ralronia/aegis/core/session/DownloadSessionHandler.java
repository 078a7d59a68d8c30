/*
 * Drives a download session on top of BaseSessionHandler. start resets the state and, 50 ms later
 * on the handler, adds the chosen audio and video tracks and the download location to sessionInfo.
 * It then reuses a session id stored for the media, or posts sessionInfo to obtain a new one. A
 * newly obtained id is stored, the ready task is posted, and the media-to-session pair is saved in
 * DownloadStore on the handler, so a later download of the same media reuses it.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.storage.DownloadStore;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session handler for downloads
 *
 */
public class DownloadSessionHandler extends BaseSessionHandler {

    /**
     * Maps media ids to session ids; it is read in start and written after a new session is
     * obtained.
     */
    private final DownloadStore sessionStore;

    /**
     * May be null, in which case putSelectedTracks adds nothing to sessionInfo.
     */
    private final DownloadRequest downloadRequest;

    /**
     * Added to sessionInfo as downloadLocation only when non-null.
     */
    private final String downloadLocation;

    DownloadSessionHandler(@NonNull Context context,
                           @NonNull JSONObject sessionParams,
                           @NonNull String mediaId,
                           @Nullable JSONObject screenInfo,
                           @NonNull String appIdentifier,
                           @NonNull String appVersion,
                           @NonNull String viewer,
                           DownloadRequest downloadRequest,
                           String dlLocation,
                           boolean enabled) {
        // Download sessions pass no session id to the base handler.
        super(context, sessionParams, mediaId, screenInfo, appIdentifier, appVersion, viewer,
                enabled, null);
        this.sessionStore = DownloadStore.getInstance(context);
        this.downloadRequest = downloadRequest;
        this.downloadLocation = dlLocation;
    }

    /**
     * Builds selectedTracks as {audio:{bitrateKbps, language}, video:{bitrateKbps, height,
     * width}}; a kind with no selected track gets an empty object.
     */
    private void putSelectedTracks() {
        if (downloadRequest == null) {
            return;
        }
        final JSONObject selectedTracksPayload = new JSONObject();
        Track selectedAudioTrack = null;
        Track selectedVideoTrack = null;
        try {
            // When several selected indices point at tracks of the same type, the last one wins;
            // e.g. indices [0, 2] that are both video keep track 2.
            for (int i : downloadRequest.downloadSelections.selectedTrackIndices) {
                Track track = downloadRequest.downloadSelections.downloadOptions.availableTracks[i];
                if (track.type == Track.TYPE_AUDIO) {
                    selectedAudioTrack = track;
                }
                if (track.type == Track.TYPE_VIDEO) {
                    selectedVideoTrack = track;
                }
            }

            final JSONObject selAudio= new JSONObject();
            if(selectedAudioTrack != null){
                selAudio.put("bitrateKbps", selectedAudioTrack.bitrate);
                selAudio.put("language", selectedAudioTrack.language);
            }
            final JSONObject selVideo= new JSONObject();
            if(selectedVideoTrack != null){
                selVideo.put("bitrateKbps", selectedVideoTrack.bitrate);
                selVideo.put("height", selectedVideoTrack.height);
                selVideo.put("width", selectedVideoTrack.width);
            }
            selectedTracksPayload.put("audio", selAudio);
            selectedTracksPayload.put("video", selVideo);
            sessionInfo.put("selectedTracks", selectedTracksPayload);
            if (downloadLocation == null) {
                return;
            }
            sessionInfo.put("downloadLocation", downloadLocation);
        } catch (JSONException e) {
            CoreUtils.logError("DownloadSH", Log.getStackTraceString(e));
        }
    }

    private void requestSession() {
        try {
            DeviceInfo.logError("DownloadSH", "sending " + sessionInfo.toString());
            // A null id means no session was obtained, so nothing is stored and the ready task is
            // not posted.
            postSession(sessionInfo.toString(), sessid -> {
                if (sessid == null) { // session not obtained successfully
                    Log.e("DownloadSH", "sessid not obtained");
                    return;
                }
                DeviceInfo.logError("DownloadSH", "sessid obtained = " + sessid);
                // Inside the lambda, this is the handler object, so onSessionReady runs under the
                // same lock as any synchronized code on this instance.
                synchronized (this) {
                    onSessionReady(sessid);
                }
                // Saved only for newly obtained ids; an id reused in start is not inserted again.
                createEntry(mediaId, sessid);
            });
        } catch (IOException | OutOfMemoryError e) {
            CoreUtils.logError("DownloadSH", Log.getStackTraceString(new Session.SessionException("Error creating default csh", e)));
        }
    }

    private void createEntry(final String mediaId, final String sessionId) {
        // The insert runs on the handler instead of on the thread that delivered the callback; a
        // failed insert is only logged.
        handler.post(() -> {
            if (!sessionStore.insertEntry(mediaId, sessionId)) {
                CoreUtils.logError("DownloadSH", "failed creating entry");
            }
        });
    }

    private void onSessionReady(@NonNull String sessionId) {
        // The id is stored first and the ready task is posted afterwards to run on the handler.
        storeSessionId(sessionId);
        handler.post(sessionReadyTask);
    }

    @Override
    protected void start() {
        // Clears the inherited state and installs a fresh SessionState before the lookup is
        // scheduled.
        resetState();
        state = new SessionState();
        // Reuse a stored session for this media if there is one, else request a new one
        handler.postDelayed(() -> {
            // Runs on the handler 50 ms after start returns; the tracks go into sessionInfo first,
            // so a newly requested session includes them.
            putSelectedTracks();
            String existingSessionId = null;
            try {
                existingSessionId = sessionStore.findSessionId(mediaId);
            } catch (SQLiteException e) {
                CoreUtils.logError("DownloadSH", Log.getStackTraceString(e));
            }
            if (existingSessionId != null) {
                onSessionReady(existingSessionId);
            } else {
                requestSession();
            }
        }, 50);
    }
}
