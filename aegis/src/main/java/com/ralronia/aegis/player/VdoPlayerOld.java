/*
 * Plays video by feeding a native media player from an in-memory cache of fragments, where each
 * fragment is keyed by bitrate and fragment index. The reader methods java_vdo_fread and
 * readEPC_jvf_wrapper hand out bytes from a read position made of selectedBitrate, fragmentPointer
 * and fragmentBytePointer, and evict fragments once they are consumed. After each read a
 * WaitForFragmentTask is scheduled on the handler; it polls every 300 ms until enough bytes are
 * cached, pausing and resuming playback around the wait. Seeks and bitrate changes record a
 * discontinuity that setDiscontinuityPoints later applies to the read position, and listener
 * callbacks are sent on the handler's thread. The cache bookkeeping collections are guarded by the
 * instance monitor, and cleanUp nulls them, so calls made after release can fail.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralronia.aegis.analytics.AnalyticsLogger;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.FragmentCache;
import com.ralronia.aegis.player.internal.FragmentRead;
import com.ralronia.aegis.player.internal.LoadOptions;
import com.ralronia.aegis.player.internal.NativeOPIntf;
import com.ralronia.aegis.player.internal.PlayerLog;
import com.ralronia.aegis.player.internal.StreamingSession;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player state lives in plain fields that the handler thread and the reader methods share. The
 * cache lists, request map and read pointers are touched under synchronized (this), while the
 * boolean flags are not locked and the EOS flags are set through handler posts.
 */
@Deprecated
public final class VdoPlayerOld implements VdoPlayer {
	
	private static final String TAG = "VdoPlayerOld";

	private Context appContext;
	private VdoInitParams initParams;
	/**
	 * Set by markDiscontinuity and cleared by setDiscontinuityPoints; while it is set,
	 * switchBitrate refuses a new request.
	 */
	private boolean discontinuityPending;
	/**
	 * Last buffering state reported to listeners, so repeated setBuffering calls with the same
	 * value post nothing.
	 */
	private boolean buffering;
	/**
	 * Gates getBufferedTime and switchBitrate, and picks exact fragment start times over a
	 * duration-based estimate in computeSeekTarget.
	 */
	private boolean ready;
	private boolean prepared;
	/**
	 * Set by seekTo before its wait task runs, and cleared when the seek resumes at end of stream
	 * or in setDiscontinuityPoints; while it is set, java_vdo_fread schedules no wait task.
	 */
	private boolean seeking;
	private boolean playRequested;
	/**
	 * Set when reads reach the end or run out of bytes; isStopped returns it, and the seek action
	 * uses it to choose between recreating the player and marking a discontinuity.
	 */
	private boolean endOfStream;
	/**
	 * Makes notifyStreamEnded run once per native player; recreatePlayer clears it.
	 */
	private boolean playerEndNotified;
	/**
	 * Set on the handler after java_vdo_fread hits the end; onStreamEnd notifies listeners only
	 * when it is set.
	 */
	private boolean eosSignaled;
	private boolean released;
	/**
	 * Written only by the static initializer; when it is false, getCurrentTime returns 0 instead
	 * of asking native code.
	 */
	private static boolean nativeLoaded = false;
	/**
	 * Together with the next two fields this is a pending read position; -1 in any of them means
	 * none, and setDiscontinuityPoints applies it only when all three are non-negative.
	 */
	private int discontinuityBitrate;
	private int discontinuityFragment;
	private int discontinuityBytePointer;
	/**
	 * play() clears it, and does so whenever it is set or the player is offline.
	 */
	private boolean needsRestart;
	private boolean playing;
	/**
	 * When true, setDiscontinuityPoints copies targetOffset into streamOffset.
	 */
	private boolean switchingBitrate;
	/**
	 * Once set by stop(), pause, play, seekTo, stop and java_vdo_fread all return early; no method
	 * in this class sets it back to false.
	 */
	private boolean stopped;
	private boolean errorState;
	/**
	 * Set when java_vdo_fread has to return filler bytes; the next play() then goes through
	 * retryPlayAfterStarve instead of a plain resume.
	 */
	private boolean starved;
	/**
	 * Source passed to the offline native player when restart runs in offline mode.
	 */
	private String streamUrl;

	private String otp;
	private String videoId;
	private boolean offline;
	/**
	 * JSON array of integer bitrates; switchBitrate checks requests against it, and
	 * evictOtherBitrates walks it.
	 */
	private JSONArray bitrateList;
	/**
	 * Length in milliseconds; seekTo rejects targets at or beyond it, so the divisions by duration
	 * in the seek code never see zero.
	 */
	private long duration;
	/**
	 * Byte length of the offline source; offline seeks are refused while it is 0.
	 */
	private long offlineLength;
	/**
	 * Index of the fragment the next read comes from, at bitrate selectedBitrate;
	 * fragmentBytePointer is the offset inside that fragment.
	 */
	private int fragmentPointer;
	private int fragmentBytePointer;
	/**
	 * Fragment of the latest seek target or read position, kept for error reports.
	 */
	private int selectedFragment;
	private int selectedBitrate;
	private long offlineTimestamp;
	private int targetOffset;
	private int targetBitrate;
	/**
	 * Fragment index that readFragmentBytes compares against when evicting; it is moved to the
	 * requested fragment when that fragment is neither cached nor streaming.
	 */
	private int streamOffset;
	/**
	 * Decremented when a cancelled request's key is also removed from streamingItems.
	 */
	private int streamCount;
	/**
	 * Counter kept in step with cachedItems: each removal from that list here is paired with a
	 * decrement.
	 */
	private int cacheLength;
	private RequestHandle httpRequest;
	private StreamingSession streamingSession;
	/**
	 * These three maps are keyed by bitrate; fragmentDurations holds per-fragment start times in
	 * seconds, and fragmentCounts holds the number of fragments at that bitrate.
	 */
	private SparseArray<int[]> fragmentSizes;
	private SparseArray<double[]> fragmentDurations;
	private SparseArray<Integer> fragmentCounts;
	private FragmentCache fragmentCache;
	/**
	 * streamingItems and cachedItems hold keys built by fragmentKey; ongoingRequests maps the same
	 * keys to their HTTP handles.
	 */
	private ArrayList<String> streamingItems;
	private ArrayList<String> cachedItems;
	private Map<String, RequestHandle> ongoingRequests;
	/**
	 * A copy-on-write set, so listeners can be added or removed while a notification loop is
	 * iterating it.
	 */
	private CopyOnWriteArraySet<PlaybackEventListener> playbackListeners;
	private Handler handler;
	private Runnable playbackCheckTask;
	/**
	 * The current polling task; most paths that replace it first remove the old one's pending
	 * callbacks, and its active flag tells whether it paused playback and must resume it.
	 */
	private WaitForFragmentTask fragmentWaitTask;
	private Runnable listenerDelayedTask;
	private Runnable cleanupTask;
	private AnalyticsLogger analyticsLogger;
	private AnalyticsLogger.EventCallback eventCallback;
	private LoadOptions.LoadCallback loadCallback;
    private UUID sessionId;
    private AsyncHttpClient httpClient;
    private BitrateSwitch bitrateSwitch;
    private IdlePlayerState primaryState;
    /**
     * seekTo stores a marker here, and the seek action runs only while it is non-null, so cleanUp
     * setting it to null turns a pending seek completion into a no-op.
     */
    private PlayerState rewindState;
    private PlayerState secondaryState;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

	static {
        // A failed load is recorded in nativeLoaded rather than thrown, so the class still
        // initialises without the library.
        try {
            System.loadLibrary("native-media-jni");
            nativeLoaded = true;
            logInfo("native", "native loaded");
        }
        catch(UnsatisfiedLinkError e) {
            nativeLoaded = false;
            PlayerLog.c("native", "native load failed: " + Log.getStackTraceString(e));
        }
    }

	/**
	 * A null listener is ignored, but the delayed task is still rescheduled; removing it before
	 * posting means a burst of adds within 200 ms results in a single run.
	 */
	@Override
	public void addPlaybackEventListener(PlaybackEventListener listener) {
		if (listener != null) {
			playbackListeners.add(listener);
		}
		handler.removeCallbacks(listenerDelayedTask);
		handler.postDelayed(listenerDelayedTask, 200);
	}

	@Override
	public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
		if (listener != null) {
			playbackListeners.remove(listener);
		}
	}

	@Override
	public Track[] getAvailableTracks() {
		return new Track[0];
	}

	@Override
	public Track[] getSelectedTracks() {
		return new Track[0];
	}

	@Override
	public void setSelectedTracks(Track[] tracks) {
	}

	@Override
	public boolean isAdaptive() {
		return false;
	}

	@Override
	public boolean getPlayWhenReady() {
		return isPlaying();
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		if (playWhenReady) {
			play();
		} else {
			pause();
		}
	}

	@Override
	public boolean isSpeedControlSupported() {
		return false;
	}

	@Override
	public void setPlaybackSpeed(float speed) {
		// not supported
	}

	@Override
	public float getPlaybackSpeed() {
		return 1.0f;
	}

	/**
	 * @return ms time till which video buffered. Eg if video is buffered 5 secs ahead, 5000 is returned
	 */
	@Override
	public long getBufferedTime() {
    	// Before ready, no fragment timing is trusted and nothing is reported as buffered.
    	if(!ready) {
    		return 0;
    	}
		int resolution = selectedBitrate;
    	int lastBufferedFragment;
    	// Walks forward from the fragment before the read pointer while the next fragment passes
    	// fragmentCache.b. For example, with fragmentPointer 4 and fragments 4, 5 and 6 passing
    	// but not 7, the walk ends at 6. The lock keeps cleanUp from nulling the cache mid-walk.
    	synchronized (VdoPlayerOld.this) {
    		lastBufferedFragment = fragmentPointer-1;
    		//move to the last fragment which is buffered completely.
    		while(fragmentCache.b(resolution, lastBufferedFragment+1)) {
    			lastBufferedFragment++;
    		}
		}

    	// When the walk reached the last fragment, everything up to the end counts as buffered;
    	// otherwise, in the example above, the start time in seconds of fragment 7 is converted to
    	// milliseconds.
    	boolean bufferedTillFc = lastBufferedFragment + 1 >= fragmentCounts.get(resolution);
    	if(bufferedTillFc) {
    		return duration;
    	}
    	//start time of the first fragment that is not buffered completely.
    	return (int)(fragmentDurations.get(selectedBitrate)[lastBufferedFragment+1] * 1000);
    }

	@Override
	public void load(VdoInitParams vdoInitParams) {
	}

	public void loadImmediate(LoadOptions.LoadSpec loadSpec) {
	}

	/**
	 * Drops all listeners and the session and cancels the three scheduled tasks. With
	 * fragmentWaitTask set to null, isPlaying afterwards depends only on playing.
	 */
	private void clearPendingTasks() {
		playbackListeners.clear();
		streamingSession = null;
		handler.removeCallbacks(fragmentWaitTask);
		handler.removeCallbacks(playbackCheckTask);
		handler.removeCallbacks(listenerDelayedTask);
		fragmentWaitTask = null;
		playbackCheckTask = null;
		listenerDelayedTask = null;
	}

	@Override
	public int getPlaybackState() {
		// Fixed value, passed to listeners with every play or pause notification.
		return 3;
	}

	public boolean isPlaying() {
		// && binds tighter than ||, so this is true when playing, or when a wait task exists and
		// is active, meaning it paused playback only to buffer.
		return playing || fragmentWaitTask != null && fragmentWaitTask.active;
	}

	public void pause() {
		
		// The stopped check comes before the playing check, and stop() calls pause before setting
		// stopped, so the pause inside stop still takes effect.
		if(stopped) {
			logError(TAG, "pause: player stopping or stopped. returning");
    		return;
    	}

		if(!playing) {
	    	logError(TAG, "already paused, returning");
	    	return;
    	}

		if(!prepared) {
	   		logInfo(TAG, "alert: pause not prepared");
	    }
		logInfo(TAG, "Pausing playback");

        // The native player is paused before the flag changes and listeners are told.
        NativeOPIntf.setPlayingStreamingMediaPlayer(false);
        playing = false;
        notifyPlaybackPaused();
        logInfo(TAG, "mIsPlayingStreaming " + playing);
	}

	private void notifyPlaybackPaused() {
        // Off the main thread, listeners are called from a handler post and the method returns, so
        // sendPlayPauseEvent runs only for calls made on the main thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            logError(TAG, "ALERT! sendPaused called from non-main thread");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                    	for(PlaybackEventListener listener : playbackListeners) {
                            listener.onPlayerStateChanged(false, getPlaybackState());
                        }
                    }
                    catch(NullPointerException e) {
                        logError(TAG, "pause: playbacklistener listener null");
                    }
                }
            });
            return;
        }
        else {
            for(PlaybackEventListener listener : playbackListeners) {
                listener.onPlayerStateChanged(false, getPlaybackState());
            }
        }

        try {
            sendPlayPauseEvent(false);
        }
        catch(Exception e) {
            PlayerLog.c(TAG, Log.getStackTraceString(e));
        }
    }

    public void play() {
        // Recorded before the stopped check, so a play request on a stopped player still sets it.
        playRequested = true;
        if(stopped) {
        	logError(TAG, "play: player stopping or stopped. returning");
        	return;
        }
        if(needsRestart || offline){
        	try {
				needsRestart = false;
			} catch (Exception e) {
				logInfo(TAG, Log.getStackTraceString(e));
			}
        }

		// A starved player is not resumed here; the retry sets playing itself if forceEnqueue
		// succeeds, which is why this returns before the playing check.
		if(starved) {
			logError(TAG, "play: native player starved, trying to forceEnqueue");
			retryPlayAfterStarve();
			return;
		}
		if(playing) {
        	logError(TAG, "already playing, returning");
        	return;
        }
        if(!prepared) {
	   		logInfo(TAG, "alert: play not prepared");
	    }
		logInfo(TAG, "Resuming playback");
        NativeOPIntf.setPlayingStreamingMediaPlayer(true);
        playing = true;
        notifyPlaybackStarted();
    }

	private void retryPlayAfterStarve() {
        // Retries 300 ms later. starved is cleared only on success, so a failed attempt leaves the
        // next play() taking this path again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	try {
                    if (resumeByForceEnqueue()) {
                        logError(TAG, "player started after forceEnqueue");
                        starved = false;
                    } else {
                        logError(TAG, "resumeByForceEnqueue failed in playAfterStarved");
                    }
                } catch (Exception e) {
                    logError(TAG, Log.getStackTraceString(e));
                }
            }
        }, 300);
    }

	private void notifyPlaybackStarted() {
		// Same main-thread rule as notifyPlaybackPaused: calls from other threads re-post the
		// listener loop and skip the analytics event.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            logError(TAG, "ALERT! sendPlaying called from non-main thread");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                    	for(PlaybackEventListener listener : playbackListeners) {
                            listener.onPlayerStateChanged(true, getPlaybackState());
                        }
                    }
                    catch(NullPointerException e) {
                        logError(TAG, "play: playbacklistener listener null");
                    }
                }
            });
            return;
        }
        else {
            for(PlaybackEventListener listener : playbackListeners) {
                listener.onPlayerStateChanged(true, getPlaybackState());
            }
        }

        try {
			sendPlayPauseEvent(true);
		}
        catch(Exception e) {
			PlayerLog.c(TAG, Log.getStackTraceString(e));
		}
	}

	@Override
	public void stop() {
		if(stopped) {
			logError(TAG, "player stopping or stopped. returning");
			return;
		}
		// Each cancellation step has its own catch, so a failure in one, such as an absent request
		// handle, does not stop the rest of the shutdown.
		try {
			httpRequest.cancel(true);
		}
		catch(Exception e) {
			logError(TAG, "Points not cancelled when stopping. " + Log.getStackTraceString(e));
		}
		try {
			cancelOngoingRequests();
		}
		catch (Exception e) {
			logError(TAG, "Error cancelling requests: " + Log.getStackTraceString(e));
		}
		// pause must run while stopped is still false, because it returns early once stopped is
		// set.
		pause();
		prepared = false;
		stopped = true;
		released = true;
		try {
			sendStopEvent();
		} catch (Exception e) {
			PlayerLog.c(TAG, Log.getStackTraceString(e));
		}
	}

	@Override
	public void release() {
		// Listeners are cleared before stop() and cleanUp, so neither reports to them; an
		// exception from stop skips cleanUp.
		pause();
		logError(TAG, "release: shutting down");
		released = true;
		playbackListeners.clear();
		// With appContext null, a later postErrorLog sends an empty package name.
		appContext = null;
		try {
			stop();
			cleanUp();
		}
		catch(Exception e) {
			logError(TAG, Log.getStackTraceString(e));
		}
	}

	public boolean isStopped() {
		// Reports endOfStream, which reads set at the end or when bytes run out; the stopped flag
		// is not consulted.
		return endOfStream;
	}

	protected void cleanUp() {
		// Tears the player down: stops analytics, clears scheduled tasks, drops request state and
		// nulls the cache collections. Any later read, seek or eviction that touches them throws
		// NullPointerException; WaitForFragmentTask.run catches its own.
		logError(TAG, "clean up");

		pause();

		eventCallback = null;

		if(analyticsLogger != null) {
			analyticsLogger.a();
		}

		clearPendingTasks();

		handler.removeCallbacks(cleanupTask);
		cleanupTask = null;

		httpRequest = null;

		// Removes the Cookie header from the shared HTTP client, so later requests through it go
		// out without one.
		httpClient.removeHeader("Cookie");
		appContext = null;

		streamingSession = null;

		initParams = null;
		loadCallback = null;

		playbackListeners.clear();
		released = true;

		// Under the instance lock, so a java_vdo_fread already inside its locked section finishes
		// before these are set to null.
		synchronized (VdoPlayerOld.this) {
			fragmentCache.a();
			fragmentCache = null;

			cachedItems.clear();
			cachedItems = null;
			ongoingRequests.clear();
			ongoingRequests = null;
			streamingItems.clear();
			streamingItems = null;

			fragmentDurations.clear();
			fragmentDurations = null;
			fragmentSizes.clear();
			fragmentSizes = null;

			bitrateSwitch = null;
		}

		surfaceView = null;
		surfaceHolder = null;

		secondaryState = null;
		primaryState = null;
		rewindState = null;
	}

	/**
	 * Carries no state; seekTo uses an IdlePlayerState instance in rewindState only as a non-null
	 * marker.
	 */
	abstract static class PlayerState {
	}

	static class IdlePlayerState extends PlayerState {
	}

	// Asks native to resume enqueueing; marks playback as started on success.
    private boolean resumeByForceEnqueue() {
        // On success the player counts as playing and endOfStream is cleared, so a later seek
        // takes the discontinuity path rather than recreating the player. On failure nothing
        // changes.
        if (NativeOPIntf.forceEnqueue()) {
            logError(TAG, "forceEnqueue successful");
            playing = true;
            notifyPlaybackStarted();
            endOfStream = false;
            return true;
        }
        return false;
    }

    public void restart() {
    	if(!endOfStream) {
		}
		// The flag is cleared without telling native code or listeners; the player is rebuilt
		// below.
		playing = false;
    	// Offline mode rebuilds the engine with no otp and reopens streamUrl at offlineTimestamp.
    	// Online mode waits for fragment 0 of the current bitrate, then rewinds the read position
    	// to its start, recreates the player and plays.
    	if(offline){
			NativeOPIntf.createEngine(VdoPlayerOld.this, null, true);
			NativeOPIntf.createOfflineStreamingMediaPlayer(streamUrl, offlineTimestamp);
    	}
    	else {
			if (fragmentWaitTask != null) {
				handler.removeCallbacks(fragmentWaitTask);
			}
			fragmentWaitTask = new WaitForFragmentTask(new Runnable() {
				@Override
				public void run() {
					logInfo(TAG, "done preparing after restart");
					fragmentPointer = 0;
					fragmentBytePointer = 0;
					if (recreatePlayer()) {
						play();
					} else {
						postErrorLog("restart: failed to restart", new Throwable("RESTART_FAILED"));
					}
				}
			}, selectedBitrate, 0, 0, false);
			// Run at once: if fragment 0 is already cached, the restart action runs synchronously
			// inside this call; otherwise the task repolls every 300 ms.
			fragmentWaitTask.run();
		}
    }

	/**
	 * Recreates the native player.
	 */
	private boolean recreatePlayer() {
		// The end and error flags are reset only on success, so onStreamEnd can notify listeners
		// again for the new player; on failure they keep their old values.
		NativeOPIntf.createEngine(VdoPlayerOld.this, otp, false);
		if(NativeOPIntf.createStreamingMediaPlayer()) {
			starved = false;
			endOfStream = false;
			eosSignaled = false;
			errorState = false;
			playerEndNotified = false;
			logError(TAG, "player recreated successfully");
			return true;
		}
		logError(TAG, "player recreation FAILED");
		return false;
	}

    /**
     * Target of a bitrate change. switchBitrate copies its fragmentPointer into targetOffset,
     * seekTo seeks at seekBitrate while a switch is active, and java_vdo_fread completes the
     * switch once the read position reaches targetFragmentPointer and targetBytePointer.
     */
    private class BitrateSwitch {
        private int seekBitrate;
        /**
         * Shadows the outer class's fragmentPointer, so inside this class the name refers to this
         * field.
         */
        protected int fragmentPointer;
        protected int bytePointer;
        private int targetFragmentPointer;
        private int targetBytePointer;

        boolean isSwitchActive() {
            return false;
        }

		boolean requestSwitch(final int i) {
            return false;
        }

        void completeSwitch() {}

        void reset() {}
    }

    /**
     * Returns {fragment, byteOffset} for the time ts in milliseconds at bitrate reso; the byte
     * offset is always 0.
     */
    private int[] computeSeekTarget(int reso, long ts) {
        int fTarget, fbTarget;
        if (ready) {
            logError(TAG, "seek target: " + String.valueOf(ts) + " current fp: " + String.valueOf(fragmentPointer)
                    + " current fbp: " + String.valueOf(fragmentBytePointer));
            // With start times [0, 4, 8, 12] and ts 9500 (9.5 s), the walk passes 0, 4 and 8 and
            // stops before 12, so the target is fragment 2. At ts 13000 it stops at fragment 3,
            // the last one.
            int fWalk = -1; // start at just before first fragment and keep walking forward/right till target
            int numFrag = fragmentCounts.get(reso);
            // find the fragment in which the target time stands.
            double targetSeconds = (double) ts / 1000;
            while (targetSeconds - fragmentDurations.get(reso)[fWalk + 1] >= 0) {
                fWalk++;
                if (fWalk == numFrag - 1) break; // stop at the last fragment
            }
            // a target before the start of the first fragment goes to fragment 0.
            if (fWalk <= 0) {
                if (fWalk < 0) {
                    logInfo(TAG , "ALERT! target fragment < 0");
                    fWalk = 0;
                }
            }
            logInfo(TAG , "seek target fragment = " + fWalk);
            fTarget = fWalk;
            fbTarget = 0;
            logInfo(TAG , "seek target fbp = " + fbTarget);
        } else {
            // fragment times not known. estimate from the duration.
            double guess = (double) ts / duration;
            fTarget = (int) (fragmentCounts.get(reso) * guess);
            logError(TAG, "seek target: " + String.valueOf(ts) + " current fp: " + String.valueOf(fragmentPointer) +
                    " future fragmentPointer to seek to: " + String.valueOf(fTarget));
            if (fTarget == fragmentCounts.get(reso)) {
                fTarget--;
            }
            fbTarget = 0;
        }
        return new int[]{fTarget, fbTarget};
    }

    @Override
	public void seekTo(final long ts) {
		//duration is in ms, ts is in secs*1000

		if(stopped) {
			logError(TAG, "player stopping or stopped. returning");
			return;
		}

		// Targets must satisfy 0 <= ts < duration; this also keeps duration non-zero for the
		// divisions that follow.
		if( ts < 0 || ts >= duration) {
			logError(TAG, "Seek target outside video bounds.");
			return;
		}

		if(offline) {
			if(offlineLength == 0) {
				logInfo(TAG, "seek method called without offline init");
				return;
			}
			else if(ts >= duration) {
				logError(TAG, "Seek target beyond maximum duration of video.");
				return;
			}

			//code to actually do the seeking
			double relativePosition = ts / (double) duration;
			long target = (long)(offlineLength * relativePosition);
			//to make sure that a round number is obtained which is a multiple of chunk size, we subtract the remainder from it. This ensures target is a bit before required position, but thats more helpful than after.
			long seekTarget = target - target % 1880L;
			logError(TAG, "J: seek method called correctly " + seekTarget + " of " + offlineLength);
			NativeOPIntf.setPosition(seekTarget);
			NativeOPIntf.rewindStreamingMediaPlayer();
			for (final PlaybackEventListener listener : playbackListeners) {
				listener.onSeekTo(ts);
			}
			return;
		}
		try {
			// The cast applies before the division, so the event carries whole seconds: ts 9500
			// gives 9.
			sendSeekEvent(true, (int)ts/1000);
		} catch (Exception e) {
			PlayerLog.c(TAG, Log.getStackTraceString(e));
		}

		// Target selection, request cancellation and wait-task replacement all happen under the
		// lock, so reader code sees either the old read position or the new target, never a mix.
		synchronized (VdoPlayerOld.this) {
			switchingBitrate = bitrateSwitch.isSwitchActive();
			// if switching, seek to target reso
			final int seekTargetReso = switchingBitrate ? bitrateSwitch.seekBitrate : selectedBitrate;
			bitrateSwitch.reset();

			int[] seekTarget = computeSeekTarget(seekTargetReso, ts);
			final int fTarget = seekTarget[0];
			final int fbTarget = seekTarget[1];

			// The seek target fragment is recorded in selectedFragment, which postErrorLog
			// reports; the discontinuity and targetOffset for a pending switch come from the same
			// fTarget.
			selectedFragment = fTarget;

			if (switchingBitrate) {
				targetBitrate = seekTargetReso;
				targetOffset = fTarget;
			}

			logError(TAG, "fPointer = " + fragmentPointer + " seekTargetReso = " + seekTargetReso + " fCount = " +
					fragmentCounts.get(seekTargetReso) + " timeInMillis = " + ts + " vdo_duration = " + duration);

			logError(TAG, "Loading icon appears here. nope");
			// Downloads for the old position are cancelled before waiting on the new target.
			cancelOngoingRequests();

			if (fragmentWaitTask != null) {
				handler.removeCallbacks(fragmentWaitTask);
			}

			rewindState = new IdlePlayerState();
			fragmentWaitTask = new WaitForFragmentTask(new Runnable() {
				@Override
				public void run() {
					// If the native stream had already ended, the read position is set directly
					// and the player is recreated. Otherwise a discontinuity is marked and the
					// pointer moves later, in setDiscontinuityPoints, which also clears seeking.
					if(rewindState != null){
						logError(TAG, "Rewind is resuming the playback.");
						if (endOfStream) {
							selectedBitrate = seekTargetReso;
							fragmentPointer = fTarget;
							fragmentBytePointer = fbTarget;

							seeking = false;
							if (!recreatePlayer()) {
								logInfo(TAG, "failed to restart after seek");
								postErrorLog("seekTo: failed to restart after seek", new Throwable("Seek_end_restart_failed"));
								// On a failed recreation, listeners get no onSeekTo and no
								// seekComplete event is sent.
								return;
							}
							else {
								logInfo(TAG, "player recreated after seek");
								play();
							}
						} else {
							markDiscontinuity(false, seekTargetReso, fTarget, fbTarget);
							play();
						}
						// Listeners receive the native position after the seek, not the requested
						// ts.
						for (final PlaybackEventListener listener : playbackListeners) {
							listener.onSeekTo(getCurrentTime());
						}
						try {
							sendSeekEvent(false, (int)ts/1000);
						} catch (Exception e) {
							PlayerLog.c(TAG, Log.getStackTraceString(e));
						}
					}
				}
			}, seekTargetReso, fTarget, fbTarget, true);
			// Marking the task active before pausing makes isPlaying stay true during the wait and
			// lets the task resume playback when the target is cached.
			if(playing) {
				fragmentWaitTask.active = true;
				pause();
			}
			seeking = true;
			// Runs at once under the lock; if the target is already cached, the seek completes
			// inside this call.
			fragmentWaitTask.run();
		}
	}

    @Override
    public long getCurrentTime() {
        // Without the native library there is no position to read.
        if (!nativeLoaded) {
            return 0;
        }
        return NativeOPIntf.getPosition();
    }

    @Override
	public MediaInfo getCurrentMedia() {
		return null;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public Object getPlaybackProperty(String property) {
		return null;
	}

	/**
	 * Builds keys such as "400_3" for bitrate 400 and fragment 3; other methods match the "400_"
	 * prefix and read the index back through split("_")[1].
	 */
	private String fragmentKey(int reso, int fp) {
		return String.valueOf(reso) + "_" + String.valueOf(fp);
	}

	private void cancelOngoingRequests() {
		synchronized (VdoPlayerOld.this) {
			// Only requests whose cancel returns true are removed; the rest stay in
			// ongoingRequests. streamCount drops only when the key was also in streamingItems.
			for (Iterator<String> iterator = ongoingRequests.keySet().iterator(); iterator.hasNext(); ) {
				String key = iterator.next();
				if (ongoingRequests.get(key).cancel(true)) {
					iterator.remove();
					if (streamingItems.remove(key)) {
						streamCount--;
					}
					logInfo(TAG, "CANCELLED " + key);
				}
			}
		}
		logCacheState();
	}

	/**
	 * The parameter shadows the field: fragmentPointer is the requested fragment, and
	 * this.fragmentPointer is the current read position.
	 */
	private byte[] readFragmentBytes(int fragmentPointer) {
		// A fragment index at or past the end returns an empty array without touching the cache.
		if(fragmentPointer >= fragmentCounts.get(selectedBitrate)) {
			logError(TAG, "WHY WILL YOU DO THIS TO ME???");
			return new byte[0];
		}
		synchronized (VdoPlayerOld.this) {
			//cached and streaming items management:
			for (Iterator<String> iterator = cachedItems.iterator(); iterator.hasNext(); ) {
				String key = iterator.next();
				if (key.startsWith(String.valueOf(selectedBitrate) + "_")) {
					int fp = Integer.valueOf(key.split("_")[1]);
					// Keeps the read position and the one after it, and evicts the rest outside a
					// window from the requested fragment to six past it. With request 10 and
					// streamOffset 8: fragment 5 is evicted, 13 is kept, and 20 is evicted.
					if (fp != this.fragmentPointer
							&& fp != this.fragmentPointer + 1
							&& (fp >= streamOffset || fp <= fragmentPointer)
							&& (fp > fragmentPointer + 10 - 4 || fp < fragmentPointer)) {
						fragmentCache.c(selectedBitrate, fp);
						iterator.remove();
						cacheLength--;
					}
				}
			}
		}
		logCacheState();
		// If the requested fragment fails fragmentCache.b and is not being streamed, every other
		// cached fragment of this bitrate is evicted except the read position, the one after it
		// and the requested one. streamOffset then moves to the requested fragment, and an empty
		// array is returned.
		if(!fragmentCache.b(selectedBitrate, fragmentPointer))
			if (!streamingItems.contains(fragmentKey(selectedBitrate, fragmentPointer))) {
				logError(TAG, "Bytes not found " + fragmentPointer + "; ongoing streams: " + streamCount);
				logCacheState();
				synchronized (VdoPlayerOld.this) {
					//cached and streaming items management:
					for (Iterator<String> iterator = cachedItems.iterator(); iterator.hasNext(); ) {
						String key = iterator.next();
						if (key.startsWith(String.valueOf(selectedBitrate) + "_")) {
							int fp = Integer.valueOf(key.split("_")[1]);
							if (fp != this.fragmentPointer
									&& fp != this.fragmentPointer + 1
									&& (fp > fragmentPointer || fp < fragmentPointer)) {
								fragmentCache.c(selectedBitrate, fp);
								iterator.remove();
								cacheLength--;
							}
						}
					}
				}
				logCacheState();
				if (streamOffset != fragmentPointer) {
					logError(TAG, "Taking drastic action, setting offset to " + fragmentPointer);
				}
				streamOffset = fragmentPointer;
				return new byte[0];
			} else {
				return fragmentCache.a(selectedBitrate, fragmentPointer);
			}
		return fragmentCache.a(selectedBitrate, fragmentPointer);
	}

	private void evictFragment(int reso, int fragmentPointer) {

		// Negative indexes are ignored, and eviction only happens when fragmentCache.b passes, so
		// cacheLength is not decremented for absent fragments.
		if(fragmentPointer < 0) {
			return;
		}

		synchronized (VdoPlayerOld.this) {
			if (fragmentCache.b(reso, fragmentPointer)) {
				fragmentCache.c(reso, fragmentPointer);
				cachedItems.remove(fragmentKey(reso, fragmentPointer));
				cacheLength--;
			}
		}
		logCacheState();
	}

	private void evictBitrate(int reso) {
		// remove all references to fragments in a resolution from cache.
		synchronized (VdoPlayerOld.this) {
			for (Iterator<String> iterator = cachedItems.iterator(); iterator.hasNext(); ) {
				String key = iterator.next();
				// Keys are matched by prefix of the bitrate string and its "_" separator.
				if (key.startsWith(String.valueOf(reso) + "_")) {
					iterator.remove();
					cacheLength--;
				}
			}
			fragmentCache.a(reso);
		}
	}

	private void logCacheState() {
		String logCache = "";
		String logStream = "";
		// The lists are copied into strings under the lock, since the reader and cancellation
		// paths modify them concurrently.
		synchronized (VdoPlayerOld.this) {
			for (String key : cachedItems) {
				logCache += ", " + key;
			}
		}
		logInfo(TAG, "Cached " + cacheLength + " items: " + logCache);
		fragmentCache.b();
		String logHandleMap = "";
		synchronized (VdoPlayerOld.this) {
			for (String key : streamingItems) {
				logStream += key + ", ";
			}
			for (String key : ongoingRequests.keySet()) {
				logHandleMap += key + ", ";
			}
		}
		logInfo(TAG, "Streaming " + streamCount +
				" through this instance of total " + streamingItems.size() + "; All streaming items: " + logStream +
				"; offset = " + streamOffset + "; targetOffset = " + targetOffset);
		logInfo(TAG, "ongoing requests: " + logHandleMap);
		int inactiveRequests = streamCount - streamingItems.size();
		int futureRequestsSize = ongoingRequests.size() - streamingItems.size();
	}

	// Waits until enough bytes of the target fragment are cached, then runs the action.
	private class WaitForFragmentTask implements Runnable {
        private int bitrate;
        private int fragment;
        private int bytePointer;
        private boolean fromSeek;
        private Runnable action;

		public boolean active = false;

		/**
		 * fromSeek suppresses the prefetch of the following fragment while waiting.
		 */
		public WaitForFragmentTask(Runnable action, int bitrate, int fragment,
								   int bytePointer, boolean fromSeek) {
            this.bitrate = bitrate;
            this.fragment = fragment;
            this.bytePointer = bytePointer;
            this.fromSeek = fromSeek;
            this.action = action;
        }

		@Override
		public void run() {
			try {
				// A target equal to the fragment count is past the end: the task neither runs its
				// action nor reposts itself.
				if (fragment == fragmentCounts.get(bitrate)) {
					logError(TAG, "END OF THE STREAM");
					return;
				}

				// Ready when the target fragment passes fragmentCache.b and one more condition
				// holds: it is the last fragment, at least 150400 bytes are available from
				// bytePointer onward, or every fragment to the end passes. For example, only
				// 100000 bytes ahead with the next fragment missing means the task keeps waiting.
				boolean notArrivedYet = !fragmentCache.b(bitrate, fragment);

				boolean notLast = fragment + 1 != fragmentCounts.get(bitrate);
				boolean notEnoughBytes = !hasEnoughBytes(150400, bitrate, fragment, bytePointer);
				boolean notDownloadedYet = notLast && notEnoughBytes;
				boolean allBytesNotLandedYet = false;

				if (notDownloadedYet) {
					allBytesNotLandedYet = !allFragmentsCached(bitrate, fragment);
				}

				if (notArrivedYet || allBytesNotLandedYet) {
					logInfo(TAG, "waiting for next. fromSeek = " + fromSeek + ", fReso = " + bitrate + ", fp = " + fragmentPointer +
							", fbp = " + fragmentBytePointer + ", fFp = " + fragment + ", fFbpOrM = " + bytePointer + ", fl[ffp] = " + fragmentCache.d(bitrate, fragment));

					// wait for the next fragment
					setBuffering(true);
					// Pausing only while playing, and recording that in active, means playback is
					// resumed later only when this task paused it.
					if (playing) {
						active = true;
						pause();
					}

					// readFragmentBytes is called for its eviction and streamOffset effects; its
					// return value is discarded.
					if (!fragmentCache.b(bitrate, fragment)) {
						logInfo(TAG, "waiting for " + fragment + " fragment pointer location is null...  early bird catches boolean");
						readFragmentBytes(fragment);
					} else if (!fromSeek && fragment + 2 <= fragmentCounts.get(bitrate) &&
							!fragmentCache.b(bitrate, fragment + 1)) {
						logError(TAG, "next fp not available; getting bytes");
						readFragmentBytes(fragment + 1);
					}
					if (fragmentWaitTask != null) {
						handler.removeCallbacks(fragmentWaitTask);
					}
					// Reposts the current fragmentWaitTask field, not necessarily this instance,
					// so if another task replaced it, the newer one is the one polled.
					handler.postDelayed(fragmentWaitTask, 300);
				} else {
					// The action runs before buffering ends, and play() follows only if this task
					// paused playback and the player is prepared.
					action.run();
					setBuffering(false);
					if (active && prepared) {
						play();
					}
					active = false;
				}
			} catch (Exception e) {
				logInfo(TAG, "Runnable Exception: " + Log.getStackTraceString(e));
			}
		}
    }

	private boolean allFragmentsCached(int reso, int fp) {
		boolean allDownloadedYet = true;
		// Checks every fragment from fp to the last; an fp past the end leaves the loop empty and
		// returns true.
		for(int i = fp; i <= fragmentCounts.get(reso) - 1; i++) {
			if(!fragmentCache.b(reso, i)) {
				allDownloadedYet = false;
				break;
			}
		}
        return allDownloadedYet;
	}

	private int getFragmentSize(int reso, int fp) {
       // Returns 0 for indexes past the end, or when the size lookup throws NullPointerException,
       // and callers treat 0 as not available.
       if(fp >= fragmentCounts.get(reso)) {
		   return 0;
	   }
	   try {
           return fragmentCache.d(reso, fp);
       }
       catch(NullPointerException e) {
           logInfo(TAG, "fragment " + String.valueOf(fp) + " not available");
       }
       return 0;
    }

	/**
	 * Adds up bytes from fbp onward, then whole following fragments, until nBytes is reached or a
	 * fragment has size 0. With sizes 60000, 50000 and 80000, fbp 10000 and nBytes 150400: 50000,
	 * then 100000, then 180000, so it returns true.
	 */
	private boolean hasEnoughBytes(int nBytes, int fRes, int fp, int fbp) {

		if(getFragmentSize(fRes, fp) == 0) {
			return false;
		}

		int fbpLeft = getFragmentSize(fRes, fp) - fbp;
		int p = 1;
		while(fbpLeft < nBytes) {
			if(getFragmentSize(fRes, fp + p) == 0 || fp + p >= fragmentCounts.get(fRes)) {
				break;
			}
			fbpLeft += getFragmentSize(fRes, fp + p);
			p++;
		}
		if(fbpLeft >= nBytes) {
			return true;
		}
		return false;
	}

    private void setBuffering(boolean newState) {
        // With no listeners, nothing is posted and buffering keeps its old value, so the next call
        // with listeners present may report a transition again.
        if(playbackListeners.isEmpty()) {
            return;
        }
        // The flag changes at posting time, so a second call before the post runs is already
        // filtered. Buffering start reports state 2 and the end reports state 3, both through the
        // handler.
        if(newState) {
            if(!buffering) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String t;
                        boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
                        t = isMainThread ? "MAIN" : "ALERT. DIFFERENT";
                        logInfo(TAG, "onBuffering, " + t + " THREAD");
                        try {
                        	for(PlaybackEventListener listener : playbackListeners) {
                                listener.onPlayerStateChanged(true, 2);
                            }
                        }
                        catch(NullPointerException e) {
                            logError(TAG, "ERROR!! Playback listener was null.");
                        }
                        try {
                            sendBufferEvent(true);
                        }
                        catch(Exception e) {
                            PlayerLog.c(TAG, Log.getStackTraceString(e));
                        }
                    }
                });
                buffering = true;
            }
        }
        else {
            if(buffering) {
                //previously was buffering
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String t;
                        boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
                        t = isMainThread ? "MAIN" : "ALERT. DIFFERENT";
                        logInfo(TAG, "onBuffering, " + t + " THREAD");
                        try {
                            for(PlaybackEventListener listener : playbackListeners) {
                                listener.onPlayerStateChanged(true, 3);
                            }
                        }
                        catch(NullPointerException e) {
                            logError(TAG, "ERROR!! Playback listener was null.");
                        }
                        try {
                            sendBufferEvent(false);
                        }
                        catch(Exception e) {
                            PlayerLog.c(TAG, Log.getStackTraceString(e));
                        }
                    }
                });
                buffering = false;
            }
        }
    }

	/**
	 * Refuses a switch when offline, before ready, to the current bitrate, to a bitrate not in
	 * bitrateList, while another switch is active, or while a discontinuity is pending. Only a
	 * successful request updates targetBitrate, targetOffset and switchingBitrate.
	 */
	public boolean switchBitrate(int resolution) {
		if(offline){
			return false;
		}
		if (!ready) {
			return false;
		}
		if (resolution == selectedBitrate) {
			logInfo(TAG, "Target bitrate is same as current bitrate!");
			return false;
		}

		boolean bitrateAvl = false;
		try {
			for(int i = 0; i<bitrateList.length(); i++){
				if(resolution==bitrateList.getInt(i)){
					bitrateAvl = true;
					break;
				}
			}
		} catch (JSONException e) {
			logInfo(TAG, "Bitrate can't be checked!");
			return false;
		}

		if(!bitrateAvl){
			logInfo(TAG, "Bitrate not available!");
			return false;
		}

		logInfo(TAG, "Bitrate available! Proceeding.");

		boolean result = false;
		synchronized (VdoPlayerOld.this) {
			if(bitrateSwitch.isSwitchActive()) {
				logError(TAG, "Cannot switch while another switch request is active.");
			}
			else if(discontinuityPending) {
				logError(TAG, "Cannot switch while a discontinuity request is active.");
			}
			else {
				try {
					result = bitrateSwitch.requestSwitch(resolution);
				}
				catch(Exception e) {
					logError(TAG, "ERROR SWITCHING BITRATE!\n" + Log.getStackTraceString(e));
				}
			}
		}
		if(result) {
			targetBitrate = resolution;
			targetOffset = bitrateSwitch.fragmentPointer;
			switchingBitrate = true;
			return true;
		}

		logError(TAG, "BITRATE WON'T BE SWITCHED");

		return false;
	}

	public int[] getAvailableBitrates() {
		// Entries that are not integers become 0, and the result is sorted ascending, so [800,
		// 200, 400] becomes [200, 400, 800].
		int[] bitrates = new int[bitrateList.length()];
		for (int i = 0; i < bitrateList.length(); i++) {
			bitrates[i] = bitrateList.optInt(i, 0);
		}
		Arrays.sort(bitrates);
		return bitrates;
	}

	private void markDiscontinuity(boolean playerReloadNecessary, int reso, int fp, int fbp) {
		// Records where reading must continue and tells native code whether its player must
		// reload; the read pointer itself is moved later by setDiscontinuityPoints.
		discontinuityPending = true;
		logInfo(TAG, "setting discFp = " + fp+ ", discFbp = " + fbp);
		discontinuityBitrate = reso;
		discontinuityFragment = fp;
		discontinuityBytePointer = fbp;
		NativeOPIntf.setDiscontinuity(playerReloadNecessary);
	}

	public void setDiscontinuityPoints() {
		// Moves the read position only when a full discontinuity was recorded, but evicts the
		// other bitrates in any case. Resetting the three values to -1 makes a repeated call leave
		// the pointer alone.
		if(discontinuityBitrate >=0 && discontinuityFragment>=0 && discontinuityBytePointer>=0){
			selectedBitrate = discontinuityBitrate;
			fragmentPointer = discontinuityFragment;
			fragmentBytePointer = discontinuityBytePointer;
			logInfo(TAG, "DISCONTINUITY POINTS SET");
			seeking = false; //seek complete
		}

		evictOtherBitrates(selectedBitrate);

		discontinuityBitrate = -1;
		discontinuityFragment=-1;
		discontinuityBytePointer=-1;
		if(switchingBitrate){
			logError(TAG, "setting current reso offset to target reso offset " + targetOffset);
			streamOffset = targetOffset;
		}
		switchingBitrate = false;
		discontinuityPending = false;
	}

	/**
	 * Listeners hear about the end only after the reader has set eosSignaled, and only once per
	 * player; the analytics event is attempted on every call.
	 */
	public void onStreamEnd() {
		logError(TAG, "NOW IT ENDS!");
		if(eosSignaled) {
			if(!playerEndNotified) {
				notifyStreamEnded();
			}
		}
		try {
			sendPlaybackEndEvent("playbackEnd");
		}
		catch(Exception e) {
			PlayerLog.c(TAG, Log.getStackTraceString(e));
		}
	}

	private void notifyStreamEnded() {
		// Set before dispatch, so a second onStreamEnd skips this even if the posted loop has not
		// run yet; listeners receive state 4.
		playerEndNotified = true;
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						for(PlaybackEventListener listener : playbackListeners) {
							listener.onPlayerStateChanged(false, 4);
						}
					}
					catch(NullPointerException e) {
						logError(TAG, Log.getStackTraceString(e));
					}
				}
			});
		}
		else {
			for(PlaybackEventListener listener : playbackListeners) {
				listener.onPlayerStateChanged(false, 4);
			}
		}
	}

	private void evictOtherBitrates(int reso) {
    	if(offline) {
			return;
		}
		// A bad entry in bitrateList is logged and skipped, and the loop goes on to the remaining
		// bitrates.
		for (int i = 0; i < bitrateList.length(); i++) {
			try {
				int thisReso = bitrateList.getInt(i);
				if (thisReso != reso) {
					evictBitrate(thisReso);
				}
			} catch (JSONException e) {
				logError(TAG, "Could not clear reso at mobiles index " + i);
			}
		}
	}

	public FragmentRead readEPC_jvf_wrapper(int epCount) {
        // Asks for epCount × 188 bytes and converts the result back to a count: epCount 10
        // requests 1880 bytes. A full read returns 10, a 1000-byte read returns 5 by integer
        // division, the 11-byte filler returns 0, and an empty read returns -1.
        byte[] data = java_vdo_fread(epCount * 188);
        int epCounted;
        if (data == null || data.length == 0) epCounted = -1;
        else if (data.length == 11) epCounted = 0;
        else epCounted = data.length / 188;

        return new FragmentRead(false, 0, epCounted, data);
    }

	public byte[] java_vdo_fread(int requiredLength) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A stopped player gets an empty array and no wait task is scheduled.
		if(stopped) {
			logError(TAG, "player stopping or stopped. skipping jvf");
			return baos.toByteArray();
		}
		// At exactly the end, the EOS flags are set through the handler and an empty array is
		// returned; this check runs before taking the lock.
		if (fragmentPointer == fragmentCounts.get(selectedBitrate)) {
			//sending EOS when mFP == mFC. shutting down
			logInfo(TAG, "sending EOS when fp == fc. shutting down");
			handler.post(new Runnable() {
				@Override
				public void run() {
					endOfStream = true;
					eosSignaled = true;
					logCacheState();
				}
			});
			return baos.toByteArray();
		} else {
			synchronized (VdoPlayerOld.this) {
				logError(TAG, "Java: required length = " + requiredLength + "; mSelReso = " + selectedBitrate +
						"; fPointer = " + fragmentPointer + "; fBytePointer = " + fragmentBytePointer +
						"; fpSize = " + fragmentCache.d(selectedBitrate, fragmentPointer));
				// Branch 1: the request fits in the current fragment. For example, size 5000,
				// offset 4000 and request 1000 copies bytes 4000 to 5000; the offset then equals
				// the size, so the fragment is evicted and reading moves to offset 0 of the next
				// one.
				if (fragmentBytePointer + requiredLength
						<= fragmentCache.d(selectedBitrate, fragmentPointer)) {
					logInfo(TAG, "in the ifff");
					//Just continue reading bytes from the existing current fileptr.
					try {
						baos.write(Arrays.copyOfRange(readFragmentBytes(fragmentPointer), fragmentBytePointer,
								fragmentBytePointer + requiredLength));
						fragmentBytePointer += requiredLength;
						baos.flush();
						if (fragmentBytePointer == fragmentCache.d(selectedBitrate, fragmentPointer)) {
							//fragment end, switch to next fp
							logInfo(TAG, "switching to next fp");
							evictFragment(selectedBitrate, fragmentPointer);
							fragmentPointer++;
							fragmentBytePointer = 0;
						}
					} catch (Exception e) {
						// A failed copy marks end of stream and returns an empty array after
						// posting an error report.
						endOfStream = true;
						logInfo(TAG, "Could not write to baos Exception: " + Log.getStackTraceString(e));
						logInfo(TAG,
								"streamlength = " + streamCount +
										", streamerListSize = " + streamingItems.size() +
										", handleMapSize = " + ongoingRequests.size());
						baos.reset();
						logInfo(TAG, "Preparing and sending empty byte[]");
						postErrorLog("jvf: in the ifff", new Throwable("jvf_iff_" + e.getClass().getSimpleName(), e));
					}
				} else if (fragmentCache.b(selectedBitrate, fragmentPointer)
						&& fragmentCache.b(selectedBitrate, fragmentPointer + 1)
						&& fragmentPointer + 1 < fragmentCounts.get(selectedBitrate)) {
					logInfo(TAG, "not in the ifff");
					//read the rest of the current fp and move to the next one
					try {
						logInfo(TAG,
								"Length " + requiredLength +
										" from array #" + fragmentPointer + " from " + fragmentBytePointer
										+ " to " + fragmentCache.d(selectedBitrate, fragmentPointer) +
										" from total " + fragmentCache.d(selectedBitrate, fragmentPointer));
						baos.write(Arrays.copyOfRange(readFragmentBytes(fragmentPointer),
								fragmentBytePointer, fragmentCache.d(selectedBitrate, fragmentPointer)));
						evictFragment(selectedBitrate, fragmentPointer);
						// increment fileptr count and reset byteptr
						fragmentPointer++;
						fragmentBytePointer = 0;
						if (fragmentCache.d(selectedBitrate, fragmentPointer) == 0) {
							Log.wtf(TAG, "hue hue hue");
						}
						baos.flush();
					} catch (Exception e) {
						endOfStream = true;
						logError(TAG, "EOS. shutting down. Exception: " + Log.getStackTraceString(e));
						logInfo(TAG, "baos: " + baos.toByteArray().length);
						baos.reset();
						logError(TAG, "Preparing and sending empty byte[]");
						postErrorLog("jvf: EOS not in the ifff.", new Throwable("jvf_not_iff_" + e.getClass().getSimpleName(), e));
					}
				} else if (fragmentPointer >= fragmentCounts.get(selectedBitrate)) {
					logError(TAG, "fp > fc. End of playback reached. Sending an EOS. shutting down");
					postErrorLog("jvf: EOS fp > fc.",
							new Throwable("EOS_fp_beyond_fc"));
				} else { //nothing downloaded yet, write a random byte[] flush
					// On the last fragment, with its bytes present but fewer left than requested,
					// the remaining bytes are returned and no filler is written. Any other
					// shortfall returns 11 random bytes and sets starved, which sends the next
					// play() through retryPlayAfterStarve. endOfStream is set either way.
					boolean playbackEnd = fragmentPointer + 1 == fragmentCounts.get(selectedBitrate) &&
							fragmentCache.b(selectedBitrate, fragmentPointer) &&
							fragmentBytePointer + requiredLength >
									fragmentCache.d(selectedBitrate, fragmentPointer);
					logError(TAG, "playback end eos " + playbackEnd);
					if (playbackEnd) {
						int remainingBytes = fragmentCache.d(selectedBitrate, fragmentPointer)
								- fragmentBytePointer;
						logInfo(TAG, "bytes untouched = " + remainingBytes);
						baos.write(readFragmentBytes(fragmentPointer), fragmentBytePointer, remainingBytes);
						fragmentBytePointer += remainingBytes;
					}
					if (!playbackEnd) {
						byte[] b = new byte[11];
						new Random().nextBytes(b);
						baos.reset();
						baos.write(b, 0, b.length);
						starved = true;
					}
					logError(TAG, "EOS no bytes. shutting down");
					endOfStream = true;
					logCacheState();
					// An error report is posted unless the read position is on the last fragment.
					if (fragmentPointer + 1 != fragmentCounts.get(selectedBitrate)) {
						logInfo(TAG, "fp, fc " + fragmentPointer + ", " + fragmentCounts.get(selectedBitrate));
						postErrorLog("jvf: EOS no bytes.", new Throwable("EOS_no_bytes"));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							eosSignaled = true;
						}
					});
				}
				if (!playing) {
					int npState = NativeOPIntf.getPlayState();
					String strState = npState == 1 ?
							"PLAYING" : npState == 2 ? "PAUSED" : npState == 3 ? "STOPPED" : "UNKNOWN";
					logError(TAG, "residual jvf call. native playstate = " + strState);
				}
				try {
					// No wait task is scheduled during a seek, because the seek's own task owns
					// the wait.
					if (seeking) {
						logError(TAG, "skipping jvf waitfornext while seeking");
					} else if (bitrateSwitch.isSwitchActive()) {
						logError(TAG, "jvf bSwitch active");
						// Once the read position reaches the switch target, a wait task completes
						// the switch when the new bitrate's bytes are cached; this path does not
						// remove the previous task's callbacks.
						final boolean isSwitchComplete = isPositionAtOrAfter(fragmentPointer, fragmentBytePointer,
								bitrateSwitch.targetFragmentPointer, bitrateSwitch.targetBytePointer);
						if (isSwitchComplete) {
							logError(TAG, "bswitch wait runnable");
							fragmentWaitTask = new WaitForFragmentTask(new Runnable() {
								@Override
								public void run() {
									synchronized (VdoPlayerOld.this) {
										bitrateSwitch.completeSwitch();
									}
								}
							}, bitrateSwitch.seekBitrate, bitrateSwitch.fragmentPointer,
									bitrateSwitch.bytePointer, true);
							fragmentWaitTask.run();
						}
					} else {
						selectedFragment = fragmentPointer;
						// The new task takes over the old one's active flag, so a pause made for
						// buffering is still resumed after the replacement.
						boolean active = false;
						if (fragmentWaitTask != null) {
							active = fragmentWaitTask.active;
						}
						if(fragmentWaitTask!=null) {
							handler.removeCallbacks(fragmentWaitTask);
						}
						fragmentWaitTask = new WaitForFragmentTask(new Runnable() {
							@Override
							public void run() {
							}
						}, selectedBitrate, fragmentPointer, fragmentBytePointer, false);
						fragmentWaitTask.active = active;
						// Runs synchronously inside the lock, so it may pause playback or post the
						// next poll before this read returns.
						fragmentWaitTask.run();
					}
				} catch (Exception e) {
					logError(TAG, "fread wait set exception " + Log.getStackTraceString(e));
				}
			}
		}
		return baos.toByteArray();
	}

	private boolean isPositionAtOrAfter(int fp, int fbp, int tfp, int tfbp) {
		// Compares (fragment, byte) pairs in order: (5, 0) against (4, 9000) is true, and (4, 100)
		// against (4, 200) is false.
		return ( fp > tfp || ( fp == tfp && fbp >= tfbp ) );
	}

	/**
	 * Everything runs on the handler, and the player fields are read when the post runs rather
	 * than when the error happened.
	 */
	private void postErrorLog(final String extraMessage, final Throwable error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String label = "AEGIS_ERROR_LOG_" + error.getMessage();
				String playerState = String.format(Locale.US, "selectedReso = %d, " +
								"fp = %d, fbp = %d, ffp = %d, offset = %d\n" ,
						selectedBitrate, fragmentPointer, fragmentBytePointer, selectedFragment, streamOffset);
				playerState += String.format(Locale.US, "cacheLength = %d, cacheList.size = %d, streamlength = %d, " +
								"streamList.size = %d, handleMap.size = %d",
						cacheLength, cachedItems.size(), streamCount,
						streamingItems.size(), ongoingRequests.size());


				StringBuilder sb = new StringBuilder();
				sb.append("SDK_VER = ").append(truncate("1.0.1", 20)).append("\n----------\n");
				sb.append("OTP = ").append(truncate(otp, 100)).append("\n----------\n");
				sb.append("VIDEO_ID = ").append(truncate(videoId, 50)).append("\n----------\n");
				sb.append("UNIQUE SESSION ID = ").append(sessionId).append("\n----------\n");
				String deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT;
				sb.append("DEVICE INFO\n").append(deviceInfo).append("\n----------\n");
				String packageName = "";
				try {
					if (appContext != null) {
						packageName = appContext.getPackageName();
					}
				} catch (Exception e) {
					logError(TAG, "ERROR adding info: " + Log.getStackTraceString(e));
				}
				sb.append("PKGNAME").append(" ").append(truncate(packageName, 50)).append("\n----------\n");

				sb.append("PLAYER STATE\n").append(playerState).append("\n----------\n");
				sb.append("ERROR MESSAGE\n").append(extraMessage).append("\n----------\n");

				// The reader wraps the original exception as the cause, so its stack trace is the
				// one reported.
				String stackTrace;
				if (error.getCause() == null) {
					stackTrace = Log.getStackTraceString(error);
				} else {
					stackTrace = Log.getStackTraceString(error.getCause());
				}
				sb.append("STACK TRACE\n").append(truncate(stackTrace, 500)).append("\n----------\n");

				String url = "https://player-errors.example/site/postEmailiuy45897/";
				RequestParams params = new RequestParams();
				params.put("v1", label);
				params.put("v2", sb.toString());
				logError("errorLog", label);
				// the OTP is left out of the local log
				logError("errorLog", sb.toString().replace("OTP = " + truncate(otp, 100) + "\n----------\n", ""));
				httpClient.post(url, params, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						logInfo(TAG, "Posting error log failed. status: " + statusCode + " " + responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						logInfo(TAG, "Error log posted successfully. status: " + statusCode + " " + responseString);
					}
				});
			}

		});


	}

	/**
	 * Null input and non-positive limits return fixed markers instead of throwing; otherwise it
	 * keeps the first limit characters.
	 */
	private static String truncate(String string, int limit) {
		if (string == null) return "NULLSTRING";
		if(limit <= 0) return "INVALIDINDEX";

		return string.substring(0, Math.min(string.length(), limit));
	}

	/**
	 * Returns at once when analyticsLogger is null; every caller wraps these calls in try/catch
	 * because they declare JSONException.
	 */
	private void sendPlayPauseEvent(final boolean isResumed) throws JSONException {
		if(analyticsLogger == null) {
			return;
		}
		final JSONObject eventObj = new JSONObject();
		String type;
		if(isResumed) {
			type = "play";
		}
		else {
			type = "pause";
		}

	}

	private void sendStopEvent() throws JSONException {
		if(analyticsLogger == null) {
			return;
		}
		final JSONObject eventObj = new JSONObject();

	}

	private void sendBufferEvent(final boolean isStarted) throws JSONException {
		if(analyticsLogger == null) {
			return;
		}
		JSONObject eventObj = new JSONObject();
		String type;
		if(isStarted) {
			type = "bufferStart";
		}
		else {
			type = "bufferStop";
		}
	}

	private void sendSeekEvent(final boolean isStarted, final int target) throws JSONException {
		if(analyticsLogger == null) {
			return;
		}
		JSONObject eventObj = new JSONObject();
		eventObj.put("target", target);
		String type;
		if(isStarted) {
			type = "seekStart";
		}
		else {
			type = "seekComplete";
		}
	}

	private void sendPlaybackEndEvent(final String eventType) throws JSONException {
		if(analyticsLogger == null) {
			return;
		}
		JSONObject eventObj = new JSONObject();
	}

	private static void logInfo(String source, String message) {
		PlayerLog.b(source, message);
	}

	private static void logError(String source, String message) {
		PlayerLog.a(source, message);
	}

}
