/*
 * Converts between the Base64-wrapped JSON strings used for playback. decodeVideoId unpacks the
 * videoId from such a string, and encodeInitParams packs a credential and playbackInfo back into
 * URL-safe Base64. createMediaInfo combines the decoded id with the title, description and
 * thumbnail parsed from the meta string. Checked exceptions from decoding and encoding are
 * rethrown unchanged through sneakyThrow rather than wrapped.
 */
package com.ralronia.aegis.core.playback;

import android.util.Base64;

import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import org.json.JSONObject;

public abstract class PlaybackUtil {

    /**
     * Returns the URL unchanged when either argument is null or the placeholder is absent;
     * otherwise every occurrence of the placeholder is replaced.
     */
    public static String replaceAuthToken(String subTitleUrl, String authToken) {
        if (subTitleUrl == null || authToken == null || !subTitleUrl.contains(":authToken")) {
            return subTitleUrl;
        }
        return subTitleUrl.replace(":authToken", authToken);
    }

    public static String decodeVideoId(String mediaId) {
        try {
            // A null or empty id throws IllegalArgumentException, and malformed Base64, a payload
            // that is not JSON, or a missing videoId key also end in a thrown exception.
            if (mediaId != null && !mediaId.isEmpty()) {
                return new JSONObject(new String(Base64.decode(mediaId, Base64.DEFAULT), "UTF-8")).getString("videoId");
            }
            throw new IllegalArgumentException();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static MediaInfo createMediaInfo(String meta, VdoInitParams initParams) {
        // The video id comes from playbackInfo. The meta is only parsed for title, description and
        // thumbnail.
        String videoId = decodeVideoId(initParams.playbackInfo);
        MetaParser metaParser = new MetaParser(meta);
        return new MediaInfo(
                MediaInfo.TYPE_ONLINE,
                videoId,
                metaParser.getTitle(),
                metaParser.getDescription(),
                metaParser.getThumbnail());
    }

    public static String encodeInitParams(VdoInitParams vdoInitParams) {
        try {
            JSONObject json = new JSONObject();
            // A non-null token that passes CoreUtils.isValidToken is sent under token, one that
            // fails is sent under otp, and a null token throws IllegalArgumentException.
            if (vdoInitParams.token == null || !CoreUtils.isValidToken(vdoInitParams.token)) {
                if (vdoInitParams.token == null) {
                    throw new IllegalArgumentException();
                }
                json.put("otp", vdoInitParams.token);
            } else {
                json.put("token", vdoInitParams.token);
            }
            json.put("playbackInfo", vdoInitParams.playbackInfo);
            // URL_SAFE with NO_WRAP gives a single line that uses - and _ in place of + and /.
            return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The unchecked cast lets callers throw any Throwable, checked or not, without declaring it;
     * the RuntimeException return type only lets them write throw sneakyThrow(th).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
