package com.ralronia.aegis.player;

import android.util.Log;
import android.widget.MediaController;

/**
 * provides default media controller controls implementation that can be attached to VdoPlayerFragment.
 */
@Deprecated
public class PlayerControllerWrapper implements MediaController.MediaPlayerControl {

	private VdoPlayerFragment fragment;
	private VdoPlayer player;

	/**
	 * constructor
	 * @param vdoPlayerFragment associated fragment
	 */
	public PlayerControllerWrapper(VdoPlayerFragment vdoPlayerFragment) throws VdoPlayer.PlayerHostNotReadyException {
		fragment = vdoPlayerFragment;
		// getPlayer() can throw PlayerHostNotReadyException, which leaves the constructor. The
		// player is read only once here, and every later call uses this reference.
		player = fragment.getPlayer();
		Log.v("MCW", "PLAYER " + (player==null? "NULL" : "NOT NULL"));
	}

	/**
	 * @see MediaController.MediaPlayerControl#start()
	 */
	@Override
	public void start() {
		player.setPlayWhenReady(true);
	}

	/**
	 * @see MediaController.MediaPlayerControl#pause()
	 */
	@Override
	public void pause() {
		player.setPlayWhenReady(false);
	}

	/**
	 * @see MediaController.MediaPlayerControl#getDuration()
	 */
	@Override
	public int getDuration() {
		// The long duration is cast to int, as MediaPlayerControl requires. Values above
		// Integer.MAX_VALUE milliseconds (about 24.8 days) wrap.
		return (int) player.getDuration();
	}

	/**
	 * @see MediaController.MediaPlayerControl#getCurrentPosition()
	 */
	@Override
	public int getCurrentPosition() {
		return (int) player.getCurrentTime();
	}

	/**
	 * @see MediaController.MediaPlayerControl#seekTo(int)
	 */
	@Override
	public void seekTo(int timeMilliseconds) {
		player.seekTo(timeMilliseconds);
	}

	/**
	 * @see MediaController.MediaPlayerControl#isPlaying()
	 */
	@Override
	public boolean isPlaying() {
		// Reports the same flag that start() and pause() set.
		return player.getPlayWhenReady();
	}

	/**
	 * @see MediaController.MediaPlayerControl#getBufferPercentage()
	 */
	@Override
	public int getBufferPercentage() {
		// account for buffered time possibly being greater than duration
		int percent = (int) (100.0 * ((double) player.getBufferedTime() / getDuration()));
		// Example: 65000 ms buffered of 60000 ms gives 108, clamped to 100. With duration 0 the
		// double division gives Infinity (clamped to 100) or NaN (cast to 0).
		return Math.min(100, percent);
	}

	/**
	 * @see MediaController.MediaPlayerControl#canPause()
	 * currently returns true
	 */
	@Override
	public boolean canPause() {
		return true;
	}


	/**
	 * @see MediaController.MediaPlayerControl#canSeekBackward()
	 * currently returns true
	 */
	@Override
	public boolean canSeekBackward() {
		return true;
	}


	/**
	 * @see MediaController.MediaPlayerControl#canSeekForward()
	 * currently returns true
	 */
	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * @see MediaController.MediaPlayerControl#getAudioSessionId()
	 * currently returns zero
	 */
	@Override
	public int getAudioSessionId() {
        return 0;
	}

}
