package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import com.ralronia.aegis.core.download.CacheDirectories;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private StandInServer server;
    /**
     * A copy-on-write list, so the test thread can read it while listener callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty("aegis.server", server.url());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The player of a fragment added to an activity, as an app gets it; it records the listeners' events. */
    private VdoPlayerFragment fragment() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerFragment fragment = new VdoPlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Each event becomes a string: "true,3" for play-when-ready and state, "seek 2000" for a
        // seek, or "code status message" for an error.
        fragment.getPlayer().addPlaybackEventListener(new VdoPlayer.PlaybackEventListener() {
            public void onPlayerStateChanged(boolean playWhenReady, int state) { events.add(playWhenReady + "," + state); }
            public void onSeekTo(long positionMs) { events.add("seek " + positionMs); }
            public void onError(ErrorDescription e) { events.add(e.errorCode + " " + e.httpStatusCode + " " + e.errorMessage); }
        });
        return fragment;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper and sleeps 10 ms, for up to 1000 rounds (about 10 s), so player
        // callbacks run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void otpPlaysTheClip() throws Exception {
        // the app's server gets an OTP for the video
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/videos/democlip/otp").openConnection();
        c.setRequestMethod("POST");
        JSONObject otp = new JSONObject(new String(c.getInputStream().readAllBytes()));
        VdoPlayerFragment fragment = fragment();
        VdoPlayer player = fragment.getPlayer();
        player.load(new VdoInitParams.Builder().setOtp(otp.getString("otp")).setPlaybackInfo(otp.getString("playbackInfo")).build());
        // Once ready, the demo clip is expected to last 4000 ms and offer two tracks, the first
        // 180 high.
        await(() -> player.getPlaybackState() == 3);
        assertEquals(4000, player.getDuration());
        Track[] tracks = player.getAvailableTracks();
        assertEquals(2, tracks.length);
        assertEquals(180, tracks[0].height);
        assertEquals("Aegis demo clip", player.getCurrentMedia().title);
        // the playback's analytics session, opened with the OTP
        await(() -> server.sessions.sessions.size() == 1);
        // The first body kept for the session must contain the OTP used to load the video.
        assertTrue(server.sessions.sessions.values().iterator().next().get(0).contains(otp.getString("otp")));

        PlayerControllerWrapper controls = new PlayerControllerWrapper(fragment);
        controls.start();
        await(() -> events.contains("true,3"));
        controls.pause();
        // Comparing lastIndexOf with indexOf makes sure the paused state was reported after the
        // play, not during loading before it.
        await(() -> events.lastIndexOf("false,3") > events.indexOf("true,3"));
        controls.seekTo(2000);
        await(() -> events.contains("seek 2000"));
        assertEquals(2000, controls.getCurrentPosition());
    }

    @Test
    public void refusedOtpEndsInError() throws Exception {
        VdoPlayer player = fragment().getPlayer();
        // An OTP the server never issued is expected to be refused with 403, which gives a single
        // error event with code 5127.
        player.load(new VdoInitParams.Builder().setOtp("not-issued").setPlaybackInfo("eyJ2aWRlb0lkIjoiZGVtb2NsaXAifQ==").build());
        await(() -> !events.isEmpty());
        // Equality with a one-element list also checks that no state change was recorded before
        // the error.
        assertEquals(List.of("5127 403 " + ErrorMessages.getMessage(5127)), events);
    }

    @Test
    public void mediaReadsReachTheTransferListenersBesideAnAppsCookieHandler() throws Exception {
        // A CookieHandler that does nothing, installed as the default the way an app might. The
        // previous default is restored in finally.
        CookieHandler appHandler = new CookieHandler() {
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) { return Map.of(); }
            public void put(URI uri, Map<String, List<String>> headers) { }
        };
        CookieHandler previous = CookieHandler.getDefault();
        CookieHandler.setDefault(appHandler);
        List<String> transfers = new CopyOnWriteArrayList<>();
        try {
            // Playback's cache data source, with a listener that records each transfer callback
            // along with its network flag.
            DataSource source = CacheDirectories.getCacheDataSourceFactory(RuntimeEnvironment.getApplication()).createDataSource();
            source.addTransferListener(new TransferListener() {
                public void onTransferInitializing(DataSource s, DataSpec d, boolean network) { }
                public void onTransferStart(DataSource s, DataSpec d, boolean network) { transfers.add("start " + network); }
                public void onBytesTransferred(DataSource s, DataSpec d, boolean network, int bytes) { transfers.add("bytes " + network); }
                public void onTransferEnd(DataSource s, DataSpec d, boolean network) { transfers.add("end " + network); }
            });
            // a key of its own: read from the server, not the cache
            source.open(new DataSpec.Builder().setUri(Uri.parse(server.url() + "/media/democlip/init-1.m4s")).setKey("transfers").build());
            byte[] buffer = new byte[4096];
            // Reads until -1, the end of input, so the transfer runs through to its end callback.
            while (source.read(buffer, 0, buffer.length) != -1) { }
            source.close();
        } finally {
            CookieHandler.setDefault(previous);
        }
        // The first and last records must be the start and end of a network transfer, with bytes
        // reported in between.
        assertEquals("start true", transfers.get(0));
        assertTrue(transfers.contains("bytes true"));
        assertEquals("end true", transfers.get(transfers.size() - 1));
    }
}
