package com.ralronia.aegis.core.session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a session handler holds between sends: whether the server's session id is known, the
 * updates waiting for it, the beats tracked since the last send and the latest player values.
 * Only the handler's thread reads and writes it.
 */
class SessionState {

    /** Set once the server's session id is known; until then updates wait in {@link #pending}. */
    boolean ready;

    final List<JSONObject> pending = new ArrayList<>();

    JSONArray beats = new JSONArray();

    long bufferTime;
    long playTime;
    int volume;
    String quality;
    String playerState;
    String mediaSource;
    String cdn;
    String audioTrack;
    String subtitle;
    String renderer;
    String caption;

    /** Adds the player values to an update; texts never set are left out. */
    JSONObject putValues(JSONObject update) throws JSONException {
        return update.put("bufferTime", bufferTime)
                .put("playTime", playTime)
                .put("volume", volume)
                .put("quality", quality)
                .put("state", playerState)
                .put("mediaSource", mediaSource)
                .put("cdn", cdn)
                .put("audioTrack", audioTrack)
                .put("subtitle", subtitle)
                .put("renderer", renderer)
                .put("caption", caption);
    }
}
