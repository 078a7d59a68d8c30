/*
 * Checks that ExternalDisplayMonitor stops playback when an extra display appears while blocking
 * is enabled, and leaves it running when blocking is off. It also checks that a display already
 * present at start makes the environment insecure once blocking is on. The first test sets up the
 * SDK through the androidx startup provider and VdoSdkInit, hosts a VdoPlayerFragment in an
 * activity, and plays the demo clip twice, with a new OTP each time. Display changes come from
 * Robolectric's ShadowDisplayManager and take effect as the main looper is idled.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import com.ralronia.aegis.ExternalDisplayMonitor;
import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ExternalDisplayTest {

    private StandInServer server;

    @After
    public void stopServer() {
        // Only the first test starts a server, so the field can still be null here.
        if (server != null) server.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper and then sleeps 10 ms, for up to 1000 rounds, so player callbacks
        // posted to the looper can run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Loads the demo clip with a new OTP and plays it. */
    private void play(VdoPlayer player) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/videos/democlip/otp").openConnection();
        c.setRequestMethod("POST");
        JSONObject otp = new JSONObject(new String(c.getInputStream().readAllBytes()));
        player.load(new VdoInitParams.Builder().setOtp(otp.getString("otp")).setPlaybackInfo(otp.getString("playbackInfo")).build());
        player.setPlayWhenReady(true);
        // Returns only once the player reports state 3, so any display added afterwards appears
        // during playback.
        await(() -> player.getPlaybackState() == 3);
    }

    @Test
    public void externalDisplayStopsPlaybackWhileBlocked() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty("aegis.server", server.url());
        // Runs the SDK's startup initializers under this authority before VdoSdkInit.init.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralronia.aegis.androidx-startup");
        VdoSdkInit.init(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerFragment fragment = new VdoPlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        VdoPlayer player = fragment.getPlayer();

        ExternalDisplayMonitor.setExternalDisplayBlockingEnabled(true);
        play(player);
        ShadowDisplayManager.addDisplay("w640dp-h360dp");
        // Adding a display while blocking is enabled is expected to drive the player to state 1.
        await(() -> player.getPlaybackState() == 1);

        // with blocking off, another display leaves the video playing
        ExternalDisplayMonitor.setExternalDisplayBlockingEnabled(false);
        play(player);
        ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        // There is no state change to wait for, so the looper is idled for a fixed 20 rounds to
        // let any reaction run before checking that playback went on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void displayConnectedAtStartIsInsecureOnceBlocked() {
        // The display is added before init, so the monitor has to find it at start. Enabling
        // blocking afterwards is enough to make the environment insecure.
        ShadowDisplayManager.addDisplay("w640dp-h360dp");
        ExternalDisplayMonitor.init(RuntimeEnvironment.getApplication());
        ExternalDisplayMonitor.setExternalDisplayBlockingEnabled(true);
        assertFalse(ExternalDisplayMonitor.isSecureEnvironment());
    }
}
