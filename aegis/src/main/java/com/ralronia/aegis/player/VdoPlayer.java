package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * The player an app gets from {@link VdoPlayerFragment#getPlayer()}. Times are in milliseconds;
 * playback states are 1 = idle, 2 = buffering, 3 = ready, 4 = ended.
 */
public interface VdoPlayer {

    /**
     * Thrown by {@link VdoPlayerFragment#getPlayer()} while the fragment has no player yet (before
     * its view is created, or after it is destroyed).
     */
    class PlayerHostNotReadyException extends Exception {
        public PlayerHostNotReadyException(String message) {
            super(message);
        }
    }

    /**
     * Hears the player's state changes, seeks and errors, on the main thread.
     */
    interface PlaybackEventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onSeekTo(long positionMs);

        /** Playback of the loaded video failed, or it could not be loaded. */
        void onError(ErrorDescription errorDescription);
    }

    void addPlaybackEventListener(PlaybackEventListener listener);

    void removePlaybackEventListener(PlaybackEventListener listener);

    /** The audio and video tracks of the loaded video. */
    Track[] getAvailableTracks();

    /** The tracks playing now. */
    Track[] getSelectedTracks();

    /** Plays only the given tracks; an empty array returns to adaptive selection. */
    void setSelectedTracks(Track[] tracks);

    /** True while the player chooses the video quality itself. */
    boolean isAdaptive();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    boolean isSpeedControlSupported();

    void setPlaybackSpeed(float speed);

    float getPlaybackSpeed();

    /** The position up to which the video is buffered. */
    long getBufferedTime();

    /** Loads a video; the listeners hear when it is ready or why it failed. */
    void load(VdoInitParams vdoInitParams);

    int getPlaybackState();

    void stop();

    void release();

    void seekTo(long ts);

    long getCurrentTime();

    MediaInfo getCurrentMedia();

    long getDuration();

    Object getPlaybackProperty(String property);
}
