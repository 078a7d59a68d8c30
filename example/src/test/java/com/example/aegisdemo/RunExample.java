package com.example.aegisdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralronia.aegis.core.network.ServerOverrideInterceptor;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server for the video that the
 * property example.video names (default "democlip"), and prints what the example logged.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        String videoId = System.getProperty("example.video", "democlip");
        try (StandInServer server = new StandInServer(0).start()) {
            System.setProperty(ServerOverrideInterceptor.PROPERTY, server.url());
            // what the app's own server does: ask the platform for the video's OTP
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/videos/" + videoId + "/otp").openConnection();
            c.setRequestMethod("POST");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
            if (c.getResponseCode() == 200) {
                JSONObject otp = new JSONObject(new String(c.getInputStream().readAllBytes()));
                intent.putExtra("otp", otp.getString("otp")).putExtra("playbackInfo", otp.getString("playbackInfo"));
            } else {
                intent.putExtra("otp", "none").putExtra("playbackInfo", CoreUtils.createPlaybackInfo(videoId));
            }
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            for (int i = 0; i < 1500 && !finished(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        System.out.println("== example run for video " + videoId);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.msg);
        }
    }

    /** The player is ready or failed, and the download options (or their error) came back. */
    private static boolean finished() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ExampleActivity.TAG);
        boolean player = logs.stream().anyMatch(l -> l.msg.contains("(ready)") || l.msg.startsWith("player error"));
        boolean options = logs.stream().anyMatch(l -> l.msg.startsWith("download option"));
        return player && options;
    }
}
