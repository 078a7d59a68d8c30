/*
 * Holds live streaming sessions in a lazily created singleton. Each session is keyed by media id
 * plus a flag that tells the secondary session from the primary one. createSession builds a
 * session through SessionHelper and registers it, and getSession looks one up. removeSessions
 * closes one session and forgets every entry for its media id.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.ralronia.aegis.core.utils.CoreUtils;

public class PlaybackSessionManager {

    private static volatile PlaybackSessionManager instance;

    /**
     * Android's Pair compares both members with equals, so a new Pair with the same id and flag
     * finds the existing entry.
     */
    ConcurrentHashMap<Pair<String, Boolean>, Session> sessions = new ConcurrentHashMap();

    private PlaybackSessionManager() {
    }

    public static PlaybackSessionManager getInstance() {
        if (instance == null) {
            synchronized (PlaybackSessionManager.class) {
                if (instance == null) {
                    instance = new PlaybackSessionManager();
                }
            }
        }
        return instance;
    }

    public Session createSession(Context context, String mediaId, String playbackInfo, String token, String theme, boolean secondary, boolean enabled, String sessionId) {
        try {
            // The helper receives !secondary, so it gets true for the primary session.
            Session session = SessionHelper.createStreamingRequest(context, mediaId, playbackInfo, token, !secondary, SessionHelper.getClipstatId(context), theme, enabled, sessionId);
            // A session already stored under the same id and flag is replaced in the map, which
            // does not close it.
            sessions.put(new Pair(mediaId, Boolean.valueOf(secondary)), session);
            return session;
        } catch (Session.SessionException e) {
            CoreUtils.logError("PSManager", Log.getStackTraceString(e));
            // Returns null on failure, and nothing is stored.
            return null;
        }
    }

    public Session getSession(String mediaId, boolean secondary) {
        Pair pair = new Pair(mediaId, Boolean.valueOf(secondary));
        if (sessions.containsKey(pair)) {
            return sessions.get(pair);
        }
        return null;
    }

    public void removeSessions(Session session) {
        String mediaId = session.mediaId;
        session.close();
        // Only the passed session is closed, but both the primary and secondary entries for its
        // media id are dropped. ConcurrentHashMap key sets are weakly consistent, so removing
        // entries during the loop is allowed.
        for (Pair pair : sessions.keySet()) {
            if (Objects.equals(pair.first, mediaId)) {
                sessions.remove(pair);
            }
        }
    }

    @Override // java.lang.Object
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
