/*
 * Hosts a VdoPlayerFragment in a layout built in code, then loads the intent's video into the
 * fragment's player and separately requests the video's download options, logging each result
 * under one tag. onCreate initialises the SDK and commits the fragment at once. onStart does the
 * loading, guarded by a flag so a second start does not load again. Both calls use the same otp
 * and playbackInfo, and a player that is not ready skips only the load, not the options request.
 */
package com.example.aegisdemo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerFragment;

/**
 * An app's screen that plays one video with the SDK and asks for its download options. The app's
 * own server hands it the video's OTP and playbackInfo (the intent's "otp" and "playbackInfo").
 */
public class ExampleActivity extends FragmentActivity {

    /**
     * The tag is package-visible; RunExample reads this activity's log lines by it.
     */
    static final String TAG = "AegisExample";

    private VdoPlayerFragment playerFragment;
    /**
     * The flag is not saved in the bundle, so a recreated activity loads again.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VdoSdkInit.init(this);

        FrameLayout root = new FrameLayout(this);
        root.setId(View.generateViewId());
        setContentView(root);
        playerFragment = new VdoPlayerFragment();
        // commitNow runs the transaction immediately rather than on a later main-loop pass.
        getSupportFragmentManager().beginTransaction().add(root.getId(), playerFragment).commitNow();
    }

    /** The player fragment has its view from here on: its player can load the video. */
    @Override
    protected void onStart() {
        super.onStart();
        if (loaded) {
            return;
        }
        // The flag is set before loading, so a failed load is not retried on the next onStart.
        loaded = true;
        String otp = getIntent().getStringExtra("otp");
        String playbackInfo = getIntent().getStringExtra("playbackInfo");
        try {
            // If this throws PlayerHostNotReadyException, both the listener and the load below are
            // skipped.
            VdoPlayer player = playerFragment.getPlayer();
            player.addPlaybackEventListener(new VdoPlayer.PlaybackEventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The duration is logged only for state 3, which the log labels ready;
                    // RunExample waits for that text.
                    Log.i(TAG, "player state " + playbackState + (playbackState == 3
                            ? " (ready), duration " + player.getDuration() + " ms" : ""));
                }

                @Override
                public void onSeekTo(long positionMs) {
                    Log.i(TAG, "player seeked to " + positionMs + " ms");
                }

                @Override
                public void onError(ErrorDescription errorDescription) {
                    Log.i(TAG, "player error " + errorDescription);
                }
            });
            // The listener is added before load, so it hears every state change of this load.
            player.load(new VdoInitParams.Builder().setOtp(otp).setPlaybackInfo(playbackInfo).build());
        } catch (VdoPlayer.PlayerHostNotReadyException e) {
            Log.i(TAG, "player not ready: " + e);
        }

        new OptionsDownloader(this).downloadOptionsWithOtp(otp, playbackInfo, null, new OptionsDownloader.Callback() {
            @Override
            public void onOptionsReceived(DownloadOptions options) {
                // An empty track list logs nothing, and any track type other than TYPE_VIDEO is
                // printed as audio.
                for (Track track : options.availableTracks) {
                    Log.i(TAG, "download option: " + (track.type == Track.TYPE_VIDEO ? "video " : "audio ")
                            + track.width + "x" + track.height + ", " + track.bitrate + " kbps");
                }
            }

            @Override
            public void onOptionsNotReceived(ErrorDescription error) {
                Log.i(TAG, "download options error " + error);
            }
        });
    }
}
