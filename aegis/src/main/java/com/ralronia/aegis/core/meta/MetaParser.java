package com.ralronia.aegis.core.meta;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the meta of a video, the JSON the meta API (/api/meta/...) answers:
 * <pre>
 * {"id", "title", "description",
 *  "posters": [{"url"}],
 *  "capabilities": ["dash", ...],
 *  "dash": {"manifest", "licenseServer", "fallbackLicenseServers": [..],
 *           "enforceHardwareAttestation", "enforceL3"},
 *  "hls": {"manifest"},
 *  "trackGroups": [{"type": "video"|"audio", "language",
 *                   "tracks": [{"bitrate" (bps), "width", "height", "language"}]}],
 *  "captions": [{"url", "lang", "label", "default", "name"}],
 *  "offline": {..},
 *  "player": {"audioOnly", "scrubbingPreviewUrl", "seekBarEnabled", "timeEnabled", "forwardEnabled",
 *             "rewindEnabled", "playPauseEnabled", "chaptersEnabled", "captionsEnabled",
 *             "speedControlEnabled" (true when missing), "seekInterval" (ms),
 *             "chapters": [{"title", "startTime" (s)}], "playbackSpeeds": [..], ..}}
 * </pre>
 * Every key is optional; a reader of a missing key gets an empty or null value, as it says.
 */
public class MetaParser {

    private final JSONObject meta;

    /** @throws MetaParseException when meta is null or not a JSON object */
    public MetaParser(String meta) {
        if (meta == null) {
            throw new MetaParseException("no meta", null);
        }
        try {
            this.meta = new JSONObject(meta);
        } catch (JSONException e) {
            throw new MetaParseException("meta is not a JSON object", e);
        }
    }

    public String getTitle() {
        return meta.optString("title");
    }

    public String getDescription() {
        return meta.optString("description");
    }

    /** The URL of the first poster; empty when there is none. */
    public String getThumbnail() {
        JSONArray posters = meta.optJSONArray("posters");
        JSONObject poster = posters == null ? null : posters.optJSONObject(0);
        return poster == null ? "" : poster.optString("url");
    }

    /** The DASH manifest URL; null when the meta has no DASH stream. */
    public String getManifestUrl() {
        return optUrl(meta.optJSONObject("dash"));
    }

    /** The stream to cache: the DASH manifest, or the HLS one without it; null with neither. */
    public String getMediaUrl() {
        String dash = getManifestUrl();
        return dash != null ? dash : optUrl(meta.optJSONObject("hls"));
    }

    private static String optUrl(JSONObject stream) {
        return stream == null || stream.optString("manifest").isEmpty() ? null : stream.optString("manifest");
    }

    /** The licence server URL; empty for a video without DRM. */
    public String getLicenseUrl() {
        return dash().optString("licenseServer");
    }

    /** The fallback licence servers as a JSON array; null when there are none. */
    public String getFallbackLicenseServers() {
        JSONArray servers = dash().optJSONArray("fallbackLicenseServers");
        return servers == null ? null : servers.toString();
    }

    public boolean enforcesHardwareAttestation() {
        return dash().optBoolean("enforceHardwareAttestation");
    }

    /** Whether the video is to play with Widevine L3 only. */
    public boolean enforcesL3() {
        return dash().optBoolean("enforceL3");
    }

    private JSONObject dash() {
        JSONObject dash = meta.optJSONObject("dash");
        return dash != null ? dash : new JSONObject();
    }

    /** Null when the meta lacks capabilities. */
    public String[] getCapabilities() {
        JSONArray capabilities = meta.optJSONArray("capabilities");
        if (capabilities == null) return null;
        String[] out = new String[capabilities.length()];
        for (int i = 0; i < out.length; i++) out[i] = capabilities.optString(i);
        return out;
    }

    /** The tracks of each track group (alternatives of one type); null when the meta has none. */
    public List<Track[]> getTrackGroups() {
        JSONArray groups = meta.optJSONArray("trackGroups");
        if (groups == null) return null;
        List<Track[]> out = new ArrayList<>();
        try {
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                int type = "audio".equals(group.optString("type")) ? Track.TYPE_AUDIO : Track.TYPE_VIDEO;
                JSONArray tracks = group.getJSONArray("tracks");
                Track[] groupTracks = new Track[tracks.length()];
                for (int t = 0; t < groupTracks.length; t++) {
                    JSONObject track = tracks.getJSONObject(t);
                    String language = track.optString("language", group.optString("language", null));
                    groupTracks[t] = new Track(type, track.getInt("bitrate") / 1000, language,
                            track.optInt("width"), track.optInt("height"));
                }
                out.add(groupTracks);
            }
        } catch (JSONException e) {
            throw new MetaParseException("invalid track group", e);
        }
        return out;
    }

    /** Every track of every group, in order. */
    public List<Track> getTracks() {
        List<Track> out = new ArrayList<>();
        List<Track[]> groups = getTrackGroups();
        if (groups != null) {
            for (Track[] group : groups) {
                for (Track track : group) out.add(track);
            }
        }
        return out;
    }

    /** What the meta says about downloading the video, as JSON; empty when it says nothing. */
    public String getOfflineDetails() {
        JSONObject offline = meta.optJSONObject("offline");
        return offline == null || offline.length() == 0 ? "" : offline.toString();
    }

    /** Adds the captions of the meta to {@code out}. */
    public void loadCaptions(List<Caption> out) {
        JSONArray captions = meta.optJSONArray("captions");
        if (captions == null) return;
        try {
            for (int i = 0; i < captions.length(); i++) {
                JSONObject caption = captions.getJSONObject(i);
                out.add(new Caption(caption.getString("url"), caption.optString("lang"),
                        caption.optString("label"), caption.optBoolean("default"), caption.optString("name")));
            }
        } catch (JSONException e) {
            throw new MetaParseException("invalid caption", e);
        }
    }

    public PlayerOption getPlayerOption(String mediaId, Map<String, String> configMap) {
        return getPlayerOption(mediaId, configMap, "");
    }

    /**
     * The player options of the video: the meta's captions and posters, and its "player" settings
     * with configMap's entries in place of theirs. A non-empty scrubbingPreviewUrl (a downloaded
     * one) replaces the meta's.
     */
    public PlayerOption getPlayerOption(String mediaId, Map<String, String> configMap, String scrubbingPreviewUrl) {
        try {
            JSONObject player = meta.optJSONObject("player");
            player = player != null ? new JSONObject(player.toString()) : new JSONObject();
            if (configMap != null) {
                for (Map.Entry<String, String> entry : configMap.entrySet()) {
                    player.put(entry.getKey(), entry.getValue());
                }
            }
            PlayerOption option = new PlayerOption();
            option.mediaId = mediaId;
            loadCaptions(option.captions);
            JSONArray posters = meta.optJSONArray("posters");
            for (int i = 0; posters != null && i < posters.length(); i++) {
                option.posters.add(new PlayerOption.Poster(posters.getJSONObject(i).getString("url")));
            }
            option.audioOnly = player.optBoolean("audioOnly");
            option.settings = player;
            option.scrubbingPreviewUrl = scrubbingPreviewUrl != null && !scrubbingPreviewUrl.isEmpty()
                    ? scrubbingPreviewUrl : player.optString("scrubbingPreviewUrl");
            return option;
        } catch (JSONException e) {
            throw new MetaParseException("invalid player options", e);
        }
    }
}
