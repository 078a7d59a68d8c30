package com.ralronia.aegis.core.drm;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.SurfaceView;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;

import com.ralronia.aegis.core.meta.ErrorMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaybackErrorTest {

    private static PlaybackException refused(String url, int status, String body) {
        return ExoPlaybackException.createForSource(new HttpDataSource.InvalidResponseCodeException(status, "", null,
                Map.of("Retry-After", List.of("5")), new DataSpec(Uri.parse(url)), body.getBytes(StandardCharsets.UTF_8)),
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }

    @Test
    public void refusedMediaRequestsMapToTheirCodes() {
        DashPlayback playback = new DashPlayback(RuntimeEnvironment.getApplication(),
                BasePlayback.buildPlayer(RuntimeEnvironment.getApplication()), new SurfaceView(RuntimeEnvironment.getApplication()), null);
        PlaybackError manifest = playback.toPlaybackError(refused("http://h/v/manifest.mpd", 404, ""));
        assertEquals(5132, manifest.code);
        assertEquals(ErrorMessages.getMessage(5132), manifest.message);
        assertEquals(404, manifest.info.responseCode);
        PlaybackError segment = playback.toPlaybackError(refused("http://h/v/chunk-1.m4s", 503, "busy"));
        assertEquals(5113, segment.code);
        assertEquals("busy", segment.info.body);
        assertEquals("Retry-After: 5\n", segment.info.headers);
        playback.release();
    }

    @Test
    public void failedMetaRequestsMapToTheirCodes() {
        assertEquals(5135, ManifestLoader.toPlaybackError(404, "{}", null, "u").code);
        PlaybackError refused = ManifestLoader.toPlaybackError(403, "{\"code\":2013,\"message\":\"OTP expired\"}", null, "u");
        assertEquals(2013 + " OTP expired", refused.code + " " + refused.message);
        assertEquals(5128, ManifestLoader.toPlaybackError(502, null, null, "u").code);
        assertEquals(5129, ManifestLoader.toPlaybackError(-1, null, new IOException("reset"), "u").code);
    }
}
