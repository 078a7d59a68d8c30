package com.ralronia.aegis.media;

import com.ralronia.aegis.core.model.Chapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The options a player applies to one video: its captions and posters from the meta, and the
 * player settings of the meta with the app's overrides.
 */
public final class PlayerOption {

    /** One poster image of the video. */
    public static final class Poster {
        public final String url;

        public Poster(String url) {
            this.url = url;
        }
    }

    public String mediaId;
    public List<Caption> captions = new ArrayList<>();
    public List<Poster> posters = new ArrayList<>();
    /** play the sound only, without a picture */
    public boolean audioOnly;
    /** the preview images shown while seeking; empty when there are none */
    public String scrubbingPreviewUrl = "";
    /** the meta's "player" settings with the app's overrides; the controls below read them */
    public JSONObject settings = new JSONObject();

    public boolean isSeekBarEnabled() {
        return settings.optBoolean("seekBarEnabled", true);
    }

    public boolean isTimeEnabled() {
        return settings.optBoolean("timeEnabled", true);
    }

    public boolean isForwardEnabled() {
        return settings.optBoolean("forwardEnabled", true);
    }

    public boolean isRewindEnabled() {
        return settings.optBoolean("rewindEnabled", true);
    }

    public boolean isPlayPauseEnabled() {
        return settings.optBoolean("playPauseEnabled", true);
    }

    public boolean isChaptersEnabled() {
        return settings.optBoolean("chaptersEnabled", true);
    }

    public boolean isCaptionsEnabled() {
        return settings.optBoolean("captionsEnabled", true);
    }

    public boolean isSpeedControlEnabled() {
        return settings.optBoolean("speedControlEnabled", true);
    }

    /** How far forward and rewind skip, in milliseconds; null when the settings name none. */
    public Integer seekInterval() {
        return settings.has("seekInterval") ? settings.optInt("seekInterval") : null;
    }

    /** The video's chapters; null when the settings have none. */
    public List<Chapter> chapters() {
        JSONArray chapters = settings.optJSONArray("chapters");
        if (chapters == null) return null;
        List<Chapter> out = new ArrayList<>();
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            out.add(new Chapter(chapter.optString("title"), chapter.optString("startTime")));
        }
        return out;
    }

    /** The playback speeds to offer; null when the settings have none. */
    public Double[] playbackSpeedOptions() {
        JSONArray speeds = settings.optJSONArray("playbackSpeeds");
        if (speeds == null) return null;
        Double[] out = new Double[speeds.length()];
        for (int i = 0; i < out.length; i++) out[i] = speeds.optDouble(i);
        return out;
    }
}
