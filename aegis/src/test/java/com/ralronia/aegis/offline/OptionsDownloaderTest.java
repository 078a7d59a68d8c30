package com.ralronia.aegis.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralronia.aegis.core.network.ServerOverrideInterceptor;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OptionsDownloaderTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty(ServerOverrideInterceptor.PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerOverrideInterceptor.PROPERTY);
        server.close();
    }

    /** Requests the options of videoId as an app does; the DownloadOptions or ErrorDescription. */
    private Object options(String videoId) throws InterruptedException {
        // Holds whichever callback result arrives; null means none has arrived yet.
        AtomicReference<Object> outcome = new AtomicReference<>();
        new OptionsDownloader(RuntimeEnvironment.getApplication()).downloadOptionsWithToken("otp-1", videoId, null,
                new OptionsDownloader.Callback() {
                    @Override
                    public void onOptionsReceived(DownloadOptions downloadOptions) {
                        outcome.set(downloadOptions);
                    }

                    @Override
                    public void onOptionsNotReceived(ErrorDescription error) {
                        outcome.set(error);
                    }
                });
        // Idles the main looper so callbacks posted to it can run, for up to 1000 rounds of 10 ms,
        // about 10 s. On timeout null is returned and the caller fails on it.
        for (int i = 0; i < 1000 && outcome.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return outcome.get();
    }

    @Test
    public void optionsOfTheClipArriveWithItsTracks() throws Exception {
        DownloadOptions options = (DownloadOptions) options("democlip");

        assertEquals("democlip", options.mediaId);
        // The democlip options are expected to hold two video tracks in ascending width, 320 then
        // 640, and the first has bitrate 100.
        assertEquals(2, options.availableTracks.length);
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            Track track = options.availableTracks[i];
            assertEquals(Track.TYPE_VIDEO, track.type);
            widths[i] = track.width;
        }
        assertArrayEquals(new int[] {320, 640}, widths);
        assertEquals(100, options.availableTracks[0].bitrate);
        // Exactly one metadata GET shows the options came from a single request.
        assertEquals(1, server.received("GET", "/api/meta/o/democlip").size());
    }

    @Test
    public void unknownVideoAndServerErrorMapToTheirCodes() throws Exception {
        // An unknown id answered with 404 maps to 5135, and fail-503 maps to 5128; each keeps the
        // server's status.
        ErrorDescription notFound = (ErrorDescription) options("no-such-video");
        assertEquals(5135, notFound.errorCode);
        assertEquals(404, notFound.httpStatusCode);

        ErrorDescription serverError = (ErrorDescription) options("fail-503");
        assertEquals(5128, serverError.errorCode);
        assertEquals(503, serverError.httpStatusCode);
    }
}
