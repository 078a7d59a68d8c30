/*
 * Checks how playback failures are turned into PlaybackError values. Refused HTTP responses for
 * media, failed metadata requests and failed DRM provisioning each map to an expected code,
 * message, response details and retry flag. Media and provisioning failures are built as
 * ExoPlaybackException objects and passed through DashPlayback.toPlaybackError. Metadata failures
 * go straight to the static ManifestLoader.toPlaybackError. The provisioning case needs a live
 * StandInServer, which is closed midway so that a refused request becomes one that gets no answer.
 */
package com.ralronia.aegis.core.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.ralronia.aegis.core.datasource.FallbackDataSource;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.stubs.StandInServer;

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

    /**
     * Wraps an InvalidResponseCodeException for url in a source error with the bad-HTTP-status
     * code. It always carries one Retry-After header of 5 and the body as UTF-8 bytes, so the
     * tests can check that headers and body reach PlaybackError.info.
     */
    private static PlaybackException refused(String url, int status, String body) {
        return ExoPlaybackException.createForSource(new HttpDataSource.InvalidResponseCodeException(status, "", null,
                Map.of("Retry-After", List.of("5")), new DataSpec(Uri.parse(url)), body.getBytes(StandardCharsets.UTF_8)),
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }

    @Test
    public void refusedMediaRequestsMapToTheirCodes() {
        DashPlayback playback = new DashPlayback(RuntimeEnvironment.getApplication(),
                BasePlayback.buildPlayer(RuntimeEnvironment.getApplication()), new SurfaceView(RuntimeEnvironment.getApplication()), null);
        // A manifest URL answered with 404 is expected to give 5132, the shared message for that
        // code, and the status kept in info.
        PlaybackError manifest = playback.toPlaybackError(refused("http://h/v/manifest.mpd", 404, ""));
        assertEquals(5132, manifest.code);
        assertEquals(ErrorMessages.getMessage(5132), manifest.message);
        assertEquals(404, manifest.info.responseCode);
        PlaybackError segment = playback.toPlaybackError(refused("http://h/v/chunk-1.m4s", 503, "busy"));
        assertEquals(5113, segment.code);
        assertEquals("busy", segment.info.body);
        // Headers are flattened into "name: value" lines, each ending in a newline, so the single
        // Retry-After header gives exactly this string.
        assertEquals("Retry-After: 5\n", segment.info.headers);
        // Releases the player built for this test.
        playback.release();
    }

    @Test
    public void failedMetaRequestsMapToTheirCodes() {
        // ManifestLoader.toPlaybackError takes a status, a body, a cause and a URL. A 404 gives
        // 5135. A 403 whose JSON body has a code and a message takes both over as its own. A 502
        // with no body gives 5128. Status -1 with an IOException gives 5129.
        assertEquals(5135, ManifestLoader.toPlaybackError(404, "{}", null, "u").code);
        PlaybackError refused = ManifestLoader.toPlaybackError(403, "{\"code\":2013,\"message\":\"OTP expired\"}", null, "u");
        assertEquals(2013 + " OTP expired", refused.code + " " + refused.message);
        assertEquals(5128, ManifestLoader.toPlaybackError(502, null, null, "u").code);
        assertEquals(5129, ManifestLoader.toPlaybackError(-1, null, new IOException("reset"), "u").code);
    }

    /** A refused provisioning request, as the DRM session reports it to the player. */
    private static PlaybackException provisioning(String url) {
        DrmCallback callback = new DrmCallback("", Map.of(), new FallbackDataSource.Factory(null));
        try {
            callback.executeProvisionRequest(C.WIDEVINE_UUID, new ExoMediaDrm.ProvisionRequest("request".getBytes(StandardCharsets.UTF_8), url));
            // executeProvisionRequest is expected to throw, so reaching this line means
            // provisioning succeeded and the test fails.
            throw new AssertionError("provisioned");
        } catch (MediaDrmCallbackException e) {
            // Wraps the callback's failure the way a DRM session reports it, with the
            // provisioning-failed code on both the session exception and the player exception.
            return ExoPlaybackException.createForSource(new DrmSession.DrmSessionException(e,
                    PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED), PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED);
        }
    }

    @Test
    public void failedProvisioningMapsApart() throws Exception {
        DashPlayback playback = new DashPlayback(RuntimeEnvironment.getApplication(),
                BasePlayback.buildPlayer(RuntimeEnvironment.getApplication()), new SurfaceView(RuntimeEnvironment.getApplication()), null);
        // Port 0 lets the server pick a free port.
        StandInServer server = new StandInServer(0).start();
        System.setProperty("aegis.server", server.url());
        // the server refused: no retry
        PlaybackError refused = playback.toPlaybackError(provisioning(server.url() + "/api/license/provisioning?key=k"));
        assertEquals(6178 + " " + ErrorMessages.getMessage(6178), refused.code + " " + refused.message);
        assertFalse(refused.shouldRetry);
        // no server answered: the request may be retried
        server.close();
        PlaybackError unanswered = playback.toPlaybackError(provisioning(server.url() + "/api/license/provisioning?key=k"));
        assertEquals(6198, unanswered.code);
        assertTrue(unanswered.shouldRetry);
        playback.release();
    }
}
