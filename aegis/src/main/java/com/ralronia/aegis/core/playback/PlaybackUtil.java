package com.ralronia.aegis.core.playback;

import android.util.Base64;

import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import org.json.JSONObject;

public abstract class PlaybackUtil {

    public static String replaceAuthToken(String subTitleUrl, String obfuscatedVideoId) {
        // Returns the URL unchanged when an argument is null or there is no placeholder. Otherwise
        // every ":authToken" is replaced.
        if (subTitleUrl == null || obfuscatedVideoId == null || !subTitleUrl.contains(":authToken")) {
            return subTitleUrl;
        }
        return subTitleUrl.replace(":authToken", obfuscatedVideoId);
    }

    public static String decodeVideoId(String mediaId) {
        try {
            if (mediaId != null && !mediaId.isEmpty()) {
                // mediaId must be Base64 of a UTF-8 JSON object. Its "videoId" is returned.
                return new JSONObject(new String(Base64.decode(mediaId, Base64.DEFAULT), "UTF-8")).getString("videoId");
            }
            // Null or empty input throws, like bad Base64 or a missing "videoId".
            throw new IllegalArgumentException();
        } catch (Throwable th) {
            // Rethrows the original throwable unwrapped, including checked JSONException, so
            // callers see its real type.
            throw sneakyThrow(th);
        }
    }

    public static MediaInfo createMediaInfo(String mediaId, VdoInitParams initParams) {
        // The video id comes from playbackInfo. The mediaId argument is only parsed for title,
        // description and thumbnail.
        String videoId = decodeVideoId(initParams.playbackInfo);
        MetaParser metaParser = new MetaParser(mediaId);
        return new MediaInfo(
                1,
                videoId,
                metaParser.getTitle(),
                metaParser.getDescription(),
                metaParser.getThumbnail());
    }

    public static String encodeInitParams(VdoInitParams vdoInitParams) {
        try {
            JSONObject jSONObject = new JSONObject();
            // A null token throws. A token that fails isValidToken is sent as "otp", and a valid
            // one as "token".
            if (vdoInitParams.token == null || !CoreUtils.isValidToken(vdoInitParams.token)) {
                if (vdoInitParams.token == null) {
                    throw new IllegalArgumentException();
                }
                jSONObject.put("otp", vdoInitParams.token);
            } else {
                jSONObject.put("token", vdoInitParams.token);
            }
            jSONObject.put("playbackInfo", vdoInitParams.playbackInfo);
            // URL-safe, single-line Base64.
            return Base64.encodeToString(jSONObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
