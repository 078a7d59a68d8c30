package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.stubs.StandInKeyStore;
import com.ralronia.aegis.stubs.StandInMediaDrm;
import com.ralronia.aegis.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInMediaDrm.class)
public class ProtectedPlaybackTest {

    private StandInServer server;

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void refusedLicenceEndsInError() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty("aegis.server", server.url());
        StandInKeyStore.install();
        // an H.264 decoder, so that the player takes up the video track and opens its DRM session
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // The decoder supports only the AVC format, with no profile levels and one flexible YUV
        // colour format, which is enough for the video track to be selected.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Gets an OTP and playback info for the clip this test plays.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/videos/democlip-wv/otp").openConnection();
        c.setRequestMethod("POST");
        JSONObject otp = new JSONObject(new String(c.getInputStream().readAllBytes()));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerFragment fragment = new VdoPlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        List<String> errors = new CopyOnWriteArrayList<>();
        fragment.getPlayer().addPlaybackEventListener(new VdoPlayer.PlaybackEventListener() {
            public void onPlayerStateChanged(boolean playWhenReady, int state) { }
            public void onSeekTo(long positionMs) { }
            public void onError(ErrorDescription e) { errors.add(e.errorCode + " " + e.errorMessage); }
        });
        fragment.getPlayer().load(new VdoInitParams.Builder().setOtp(otp.getString("otp"))
                .setPlaybackInfo(otp.getString("playbackInfo")).build());
        // the licence request is retried after 0, 1 and 2 s of the clock, which runs as the test idles
        for (int i = 0; i < 2000 && errors.isEmpty(); i++) {
            // idleFor advances the looper clock by 10 ms each round as well as running due tasks.
            // With up to 2000 rounds the clock can cover 20 s, well past the retries at 0, 1 and 2
            // s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Exactly one error with code 2005 is expected after the retries.
        assertEquals(List.of("2005 " + ErrorMessages.getMessage(2005)), errors);

        // the licence request, with the headers of the playback and the attested key's chain
        StandInServer.Received licence = server.received("POST", "/api/license").get(0);
        // The first licence request must repeat the OTP and the playback info as headers, name the
        // app's package, and set both enforcement flags to "true".
        assertEquals(otp.getString("otp"), licence.header("otp"));
        assertEquals(otp.getString("playbackInfo"), licence.header("playbackInfo"));
        assertEquals(activity.getPackageName(), licence.header("packageName"));
        assertEquals("true", licence.header("enforceHardwareAttestation"));
        assertEquals("true", licence.header("l3EnforcementValue"));
        // The chain is a JSON array of Base64 certificates. The first one is decoded, and its
        // attestation extension is read as ISO-8859-1 so each byte maps to one character.
        String certificate = new JSONArray(licence.header("attestationChain")).getString(0);
        X509Certificate attested = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
        String challenge = new String(attested.getExtensionValue(StandInKeyStore.ATTESTATION_OID), StandardCharsets.ISO_8859_1);
        // The attested challenge is expected to end with the OTP of this playback.
        assertTrue(challenge.endsWith(otp.getString("otp")));
    }
}
