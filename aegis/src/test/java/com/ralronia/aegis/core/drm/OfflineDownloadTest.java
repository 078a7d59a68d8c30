/*
 * Robolectric tests of offline downloads from a local HTTP server. Each test asks the server for
 * an OTP, fetches the download options with it, enqueues a download of chosen tracks through
 * VdoDownloadManager, and polls until the media3 download reaches a state. They then check which
 * segments and licence requests reached the server and which analytics session markers it
 * recorded. They also check how a VdoPlayerFragment's player behaves when it loads the video by
 * id, either offline or after a failed download.
 */
package com.ralronia.aegis.core.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.download.CacheDirectories;
import com.ralronia.aegis.core.store.OfflineMediaStore;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerFragment;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;
import com.ralronia.aegis.stubs.StandInKeyStore;
import com.ralronia.aegis.stubs.StandInMediaDrm;
import com.ralronia.aegis.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Downloads of the clip and their offline playback (in core.drm to see the playback's captions). */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    private StandInServer server;
    private Context app;
    private VdoDownloadManager manager;
    /**
     * Error codes appended by the listener that player() adds to each fragment's player.
     */
    private final List<Integer> errors = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        server = new StandInServer(0).start();
        // The SDK is pointed at the test server through this property before any request.
        System.setProperty("aegis.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // a device on a validated network, which media3 downloads wait for
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Every state() check and removal goes through this one manager.
        manager = VdoDownloadManager.getInstance(app);
    }

    @After
    public void stop() {
        server.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 rounds, each moving the looper's clock 30 ms and sleeping 30 ms, so
        // about 30 s of real time; the final assertTrue fails the test if the condition never
        // held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // the clock moves on, so the download session's delayed start runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            // The real sleep gives background download and network threads time, since idling the
            // looper runs only main-thread work.
            Thread.sleep(30);
        }
        assertTrue(done.getAsBoolean());
    }

    private int state() {
        return state("democlip");
    }

    private int state(String mediaId) {
        Download download = manager.getDownload(mediaId);
        // -1 marks that no download record exists, as after removal; other values are media3
        // Download states.
        return download == null ? -1 : download.state;
    }

    /** Every analytics session the stand-in took, with its updates. */
    private String sessions() {
        // Rendered as text so that tests can search it for marker names, tokens and messages.
        return server.sessions.sessions.values().toString();
    }

    /** The chosen tracks of the clip's download options, which the app asks for with an OTP. */
    private DownloadRequest request(int... tracks) throws Exception {
        return request("democlip", tracks);
    }

    private DownloadRequest request(String videoId, int... tracks) throws Exception {
        // The POST answers JSON with an otp and a playbackInfo, the pair the options request
        // needs.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/videos/" + videoId + "/otp").openConnection();
        c.setRequestMethod("POST");
        JSONObject otp = new JSONObject(new String(c.getInputStream().readAllBytes()));
        AtomicReference<DownloadOptions> options = new AtomicReference<>();
        // The result is held in an AtomicReference for the polling below; if the options never
        // arrive, it stays null and await fails the test.
        new OptionsDownloader(app).downloadOptionsWithOtp(otp.getString("otp"), otp.getString("playbackInfo"), null,
                new OptionsDownloader.Callback() {
                    public void onOptionsReceived(DownloadOptions o) { options.set(o); }
                    public void onOptionsNotReceived(ErrorDescription e) { }
                });
        await(() -> options.get() != null);
        // The ints are indexes of the chosen tracks in the options; request(0) picks the first,
        // the 180p track.
        return new DownloadRequest(new DownloadSelections(options.get(), tracks));
    }

    /** The player of a fragment added to an activity, as an app gets it; it records the errors' codes. */
    private BasePlayback player() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerFragment fragment = new VdoPlayerFragment();
        // commitNow runs the fragment's onViewCreated at once, so getPlayer below no longer throws
        // PlayerHostNotReadyException.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getPlayer().addPlaybackEventListener(new VdoPlayer.PlaybackEventListener() {
            public void onPlayerStateChanged(boolean playWhenReady, int state) { }
            public void onSeekTo(long positionMs) { }
            public void onError(ErrorDescription e) { errors.add(e.errorCode); }
        });
        // The cast lets the test read BasePlayback's fields, such as its subtitles and its media3
        // player.
        return (BasePlayback) fragment.getPlayer();
    }

    @Test
    public void chosenTrackDownloadsPlaysOfflineAndIsRemoved() throws Exception {
        DownloadRequest request = request(0);
        manager.enqueue(request);
        await(() -> state() == Download.STATE_COMPLETED);
        DownloadStatus status = DownloadStatus.getDownloadStatus(manager.getDownload("democlip"));
        assertEquals(100, status.downloadPercent, 0);
        assertTrue(status.bytesDownloaded > 0);
        assertEquals("Aegis demo clip", status.mediaInfo.title);
        // only the chosen 180p track's segments were fetched
        assertEquals(2, server.received("GET", "/media/democlip/chunk-0-").size());
        assertEquals(0, server.received("GET", "/media/democlip/chunk-1-").size());
        // the download's analytics session, opened with the OTP, with its markers
        await(() -> sessions().contains("downloadCompleted"));
        // The session must carry the OTP token with which the options were fetched.
        assertTrue(sessions().contains(request.downloadSelections.downloadOptions.token));

        // With the server closed, the playback below can only come from the downloaded copy.
        server.close();
        // clearing the pre-cache leaves downloads alone
        VdoPreCacheManager.getInstance(app).clearCache();
        BasePlayback player = player();
        player.load(new VdoInitParams.Builder().setVideoId("democlip").build());
        // State 3 is ready in VdoPlayer's numbering.
        await(() -> player.getPlaybackState() == 3);
        assertEquals(4000, player.getDuration());
        assertEquals(1, player.getAvailableTracks().length);
        assertEquals(180, player.getAvailableTracks()[0].height);
        assertTrue(errors.isEmpty());
        // the caption downloaded with the clip
        assertEquals(new File(status.localStorageFolder, "caption-0.vtt").getPath(), player.subtitles.get(0).getUrl());
        assertTrue(player.player.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));

        manager.remove("democlip");
        await(() -> state() == -1);
        assertFalse(OfflineMediaStore.getInstance(app).hasMedia("democlip"));
        // Removal must also leave the download cache with no keys.
        assertTrue(CacheDirectories.getDownloadCache(app).getKeys().isEmpty());
    }

    @Test
    public void refusedSegmentFailsTheDownload() throws Exception {
        // The server refuses one of track 0's segments, so the download cannot complete.
        server.refusing.add("/media/democlip/chunk-0-00002");
        manager.enqueue(request(0));
        await(() -> state() == Download.STATE_FAILED);
        assertEquals(Download.FAILURE_REASON_UNKNOWN, DownloadStatus.getDownloadStatus(manager.getDownload("democlip")).reason);
        await(() -> sessions().contains("downloadFailed"));
        // a video not downloaded to the end can't play offline
        player().load(new VdoInitParams.Builder().setVideoId("democlip").build());
        await(() -> errors.contains(5161));
        // removed, it leaves no session behind for another download of the clip
        manager.remove("democlip");
        await(() -> sessions().contains("downloadRemoved"));
    }

    @Test
    @Config(shadows = StandInMediaDrm.class)
    public void refusedLicenceFailsTheProtectedDownload() throws Exception {
        // Installed before the request so that the licence request can carry a key attestation
        // chain.
        StandInKeyStore.install();
        // The protected video, whose download needs a licence that the server refuses.
        DownloadRequest request = request("democlip-wv", 0);
        DownloadOptions options = request.downloadSelections.downloadOptions;
        manager.enqueue(request);
        await(() -> state("democlip-wv") == Download.STATE_FAILED);
        assertEquals(Download.FAILURE_REASON_UNKNOWN, DownloadStatus.getDownloadStatus(manager.getDownload("democlip-wv")).reason);
        // the licence request, with the download's OTP and playbackInfo and the attested key's chain
        StandInServer.Received licence = server.received("POST", "/api/license").get(0);
        assertEquals(options.token, licence.header("otp"));
        assertEquals(options.playbackInfo, licence.header("playbackInfo"));
        assertEquals("democlip-wv", licence.header("videoId"));
        assertTrue(new JSONArray(licence.header("attestationChain")).length() > 0);
        // the session's downloadFailed marker, with the refusal as its status's reasonDescription
        await(() -> sessions().contains("downloadFailed"));
        // The sessions' text is the assertion's message, so a failure shows what was recorded.
        assertTrue(sessions(), sessions().contains("KEY request failed (403)"));
        player().load(new VdoInitParams.Builder().setVideoId("democlip-wv").build());
        // Loading the failed protected download must report an error of some kind.
        await(() -> !errors.isEmpty());
    }
}
