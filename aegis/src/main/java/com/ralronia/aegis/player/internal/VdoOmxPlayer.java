/*
 * Plays a video by loading fragments made of 188-byte packets through a DataLoader into a
 * DataCache and feeding them to a native media engine through NativeOPIntf. Control calls such as
 * initialize, play, pause, seekTo and restart post messages to a private worker HandlerThread.
 * That thread opens the source, runs a load-ahead loop and a progress poll every 500 ms, and
 * carries out seeks. Listener callbacks go back through a main-looper Handler and are dispatched
 * in handleMessage. The native engine pulls packets through readEPC and applies seek jumps through
 * setDiscontinuityPoints; the fragment pointers, cache and key lists these paths share are mostly
 * touched inside blocks synchronized on the player instance.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ralronia.aegis.player.internal.VdoUtils.Loge;
import static com.ralronia.aegis.player.internal.VdoUtils.Logv;

/**
 * The player is both the main-looper Handler callback and the native callback target, so one
 * object receives UI messages and engine pulls.
 */
public class VdoOmxPlayer implements Handler.Callback, NativeOPIntf.Callbacks, VdoPlayerInternal {
    private final String logTag = "VdoOP";
    private Context context;
    private SurfaceView playerView;

    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Built in initialize and read by the worker when msg_open runs.
     */
    private SourceSpec sourceSpec;
    private DataLoader loader;
    private DataCache cache;
    /**
     * Sorted ascending from the metadata; playback starts at bitrates[0], the lowest.
     */
    private int[] bitrates;
    private VdoPlayer.VdoInitParams initParams;
    private List<VdoPlayer.OnInitializationListener> initListeners;
    private List<VdoPlayer.OnPlaybackEventListener> playbackListeners;
    private VdoPlayerFragment.OverlaysInfoListener overlaysInfoListener;
    /**
     * Per bitrate, the start time in seconds of each fragment, indexed by fragment number.
     */
    private SparseArray<double[]> fragmentTimes;
    private SparseIntArray fragmentCounts;

    /**
     * Position that the load window and buffer checks follow; a seek moves it before the native
     * reader gets there.
     */
    private int targetBitrate;
    /**
     * currentBitrate, fragmentIndex and packetOffset form the native read position: readEPC serves
     * packets starting at packetOffset inside fragment fragmentIndex of currentBitrate.
     */
    private int currentBitrate;
    private int targetFragment;
    /**
     * Next fragment loadAhead will request; it moves back when a load returns no data.
     */
    private int loadFragmentIndex;
    private int fragmentIndex;
    private int packetOffset;

    private VideoSink activeSink;
    private SurfaceVideoSink surfaceSink;

    /**
     * Records the requested state even before the engine exists; engineReady turns true only once
     * the native streaming player is created.
     */
    private boolean playing;
    private boolean engineReady;
    /**
     * loadingActive and progressActive gate the self-reposting worker loops.
     */
    private boolean loadingActive;
    private boolean progressActive;
    /**
     * While true, readEPC hands out empty chunks and leaves targetFragment on the seek target.
     */
    private boolean seeking;
    private int duration;
    /**
     * lookaheadCount is how many fragments are kept loading ahead; bufferThresholdPackets of 500
     * means 500 × 188 = 94,000 bytes must be buffered before playback starts.
     */
    private int lookaheadCount;
    private int bufferThresholdPackets;

    /**
     * Last values sent to listeners, so progress is posted only when something changed.
     */
    private int lastReportedTime;
    private int lastReportedBuffer;

    /**
     * Both lists hold keys of the form bitrate_fragment, for example "800_12".
     */
    private ArrayList<String> pendingLoads;
    private ArrayList<String> loadedKeys;

    /**
     * Position to jump to when the engine calls setDiscontinuityPoints; -1 in all three fields
     * means nothing is stored.
     */
    private int discontinuityBitrate;
    private int discontinuityFragment;
    private int discontinuityOffset;
    private boolean discontinuityPending;
    /**
     * Set when readEPC last returned no packets, so the next start goes through forceEnqueue
     * instead of a plain play call.
     */
    private boolean needsForceEnqueue;
    /**
     * Set by stop and by readEPC at end of stream or on a read error; a later seek then recreates
     * the native player.
     */
    private boolean stopped;
    private static boolean nativeLoaded = false;

    static {
        // Runs once per class load; nativeLoaded records whether the library was found.
        try {
            System.loadLibrary("native-media-jni");
            nativeLoaded = true;
            VdoUtils.Logv("native", "native loaded");
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
            VdoUtils.Logv("native", "native load failed");
        }
    }

    public VdoOmxPlayer(Context context, SurfaceView playerView, DataLoader loader, DataCache cache) {
        targetFragment = 0;
        fragmentIndex = 0;
        loadFragmentIndex = 0;
        packetOffset = 0;
        playing = false;
        engineReady = false;
        loadingActive = false;
        progressActive = false;
        seeking = false;

        this.context = context;
        this.playerView = playerView;
        this.loader = loader;
        this.cache = cache;

        discontinuityOffset = -1;
        discontinuityFragment = -1;
        discontinuityBitrate = -1;
        this.discontinuityPending = false;
        this.needsForceEnqueue = false;
        this.stopped = false;

        lookaheadCount = 10;
        bufferThresholdPackets = 500;
        lastReportedTime = 0;
        lastReportedBuffer = 0;

        pendingLoads = new ArrayList<>();
        loadedKeys = new ArrayList<>();

        initListeners = new ArrayList<>();
        playbackListeners = new ArrayList<>();
        // Created on the main looper so listener callbacks run there, whichever thread posts the
        // message.
        uiHandler = new Handler(Looper.getMainLooper(), this);

        // Started here and quit only in release.
        workerThread = new HandlerThread("VdoOmx");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                VdoOmxPlayer.this.handleWorkerMessage(msg);
            }
        };
    }

    // VdoPlayerInternal methods

    @Override
    public void initialize(VdoPlayer.OnInitializationListener listener, VdoPlayer.VdoInitParams params,
                           int resumeTime, boolean initRestore) {
        // The listener is added before the open message is posted, so it is registered by the time
        // msg_onready is dispatched.
        addInitListener(listener);
        initParams = params;
        sourceSpec = buildSourceSpec(params);
        // resumeTime travels in arg1 and initRestore as 1 or 0 in arg2; the open itself runs on
        // the worker thread.
        workerHandler.obtainMessage(msg_open, resumeTime, initRestore ? 1 : 0).sendToTarget();
    }

    @Override
    public void setOverlaysInfoListener(VdoPlayerFragment.OverlaysInfoListener listener) {
        overlaysInfoListener = listener;
    }

    @Override
    public void setOnPlaybackEventListener(VdoPlayer.OnPlaybackEventListener listener) {
        addPlaybackListener(listener);
    }

    @Override
    public void setBitrateEventListener(VdoPlayer.BitrateEventListener listener) {

    }

    @Override
    public void pause() {
        playing = false;
        // Before the engine exists, only the flag changes, so a pause at that point keeps
        // handleFragmentReady from starting playback.
        if (!engineReady) return;
        workerHandler.obtainMessage(msg_setPlaying, 0, 0).sendToTarget();
        uiHandler.sendEmptyMessage(msg_onpaused);
    }

    @Override
    public void play() {
        playing = true;
        // Before the engine exists, only the flag changes; handleFragmentReady starts playback on
        // a later load once the engine is up and enough data is buffered.
        if (!engineReady) return;
        workerHandler.obtainMessage(msg_setPlaying, 1, 0).sendToTarget();
        uiHandler.sendEmptyMessage(msg_onplaying);
    }

    @Override
    public void seekTo(int timeInMillis) {
        // duration stays 0 until the metadata is parsed, so every seek is rejected before that;
        // with duration 60000 the accepted range is 0 to 59999.
        if (timeInMillis < 0 || timeInMillis >= duration) {
            Log.w(logTag, "Seek target outside video bounds.");
            return;
        }
        // Dropping queued seeks and resumes means only the latest seek request runs.
        workerHandler.removeMessages(msg_resumeAfterSeek);
        workerHandler.removeMessages(msg_seekInt);
        workerHandler.obtainMessage(msg_seekInt, timeInMillis, 0).sendToTarget();
    }

    @Override
    public void stop() {
        playing = false;
        // Pauses the engine on the calling thread; the load and progress loops end because they
        // repost only while their flags hold.
        setPlayingNative(false);
        stopped = true;
        workerHandler.removeMessages(msg_loadOffset);
        loadingActive = false;
        workerHandler.removeMessages(msg_progress);
        progressActive = false;
    }

    @Override
    public void rewind() {
        restart();
    }

    @Override
    public void restart() {
        // Clearing seeking and discontinuityPending lets readEPC serve data again; the queued
        // rewind then seeks to 0, which sets seeking anew.
        setPlayingNative(false);
        seeking = false;
        discontinuityPending = false;
        workerHandler.removeMessages(msg_seekInt);
        workerHandler.removeMessages(msg_resumeAfterSeek);
        workerHandler.removeMessages(msg_rewind);
        workerHandler.sendEmptyMessage(msg_rewind);
    }

    @Override
    public int getCurrentTime() {
        // Returns 0 without calling into native code until the streaming player exists.
        if (!engineReady) return 0;
        return NativeOPIntf.getPosition();
    }

    @Override
    public int getBufferTime() {
        return getBufferedTime();
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public int[] getAvailableBitrates() {
        return bitrates;
    }

    @Override
    public boolean switchBitrate(int targetBitrate) {
        return false;
    }

    @Override
    public void cleanUp() {
        // Drops view, sink and listener references only; the worker thread, loader and cache are
        // released in release.
        context = null;
        playerView = null;
        surfaceSink = null;
        activeSink = null;
        initListeners.clear();
        playbackListeners.clear();
        overlaysInfoListener = null;
    }

    @Override
    public void release() {
        // The cache and loadedKeys are cleared under the instance lock because load callbacks and
        // readEPC also change them; queued worker messages are dropped before the thread quits.
        loader.close();
        synchronized (this) {
            cache.clearAll();
            loadedKeys.clear();
        }
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quit();
    }

    // messages handled on the ui thread

    private static final int msg_onready = 1;
    private static final int msg_onerror = 2;
    private static final int msg_onplaying = 3;
    private static final int msg_onpaused = 4;
    private Handler uiHandler;

    private static final int msg_onprogress = 7;

    private static final int msg_eos = 109;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case msg_onready:
                notifyInitialized(msg.arg1 == 1);
                return true;
            case msg_onerror:
                notifyInitFailed((VdoPlayer.InitializationResult) msg.obj);
                return true;
            case msg_onplaying:
                notifyPlaybackState(true);
                return true;
            case msg_onpaused:
                notifyPlaybackState(false);
                return true;
            // arg1 carries the position and arg2 the buffered-up-to time, both in milliseconds.
            case msg_onprogress:
                for (VdoPlayer.OnPlaybackEventListener l : playbackListeners) {
                    l.onProgress(msg.arg1);
                    l.onBufferUpdate(msg.arg2);
                }
                return true;
            case msg_eos:
                notifyStopped();
                return true;
            default:
                return false;
        }
    }

    // messages to worker handler

    private static final int msg_open = 101;
    private static final int msg_loadOffset = 102;
    private static final int msg_handleLoaded = 103;
    private static final int msg_setPlaying = 104;
    private static final int msg_progress = 105;
    private static final int msg_seekInt = 106;
    private static final int msg_resumeAfterSeek = 107;
    private static final int msg_rewind = 108;

    /**
     * Runs on the worker thread, one message at a time in posting order.
     */
    private void handleWorkerMessage(Message message) {
        switch (message.what) {
            case msg_open:
                openSource(sourceSpec, message.arg1, message.arg2 == 1);
                break;
            case msg_loadOffset:
                // The load loop reposts itself every 500 ms while loadingActive is true; stop
                // clears the flag and removes the pending message.
                if (loadingActive) {
                    loadAhead();
                    workerHandler.sendEmptyMessageDelayed(msg_loadOffset, 500);
                }
                break;
            case msg_handleLoaded:
                handleFragmentReady(message.arg1, message.arg2);
                break;
            case msg_setPlaying:
                boolean shouldPlay = (message.arg1 == 1);
                if (shouldPlay) {
                    synchronized (this) {
                        // A play request starts the engine only when enough data is buffered from
                        // the read offset; otherwise handleFragmentReady starts it after further
                        // loads.
                        if (hasEnoughBuffer(targetBitrate, targetFragment, packetOffset)) {
                            setPlayingNative(true);
                        }
                    }
                } else {
                    setPlayingNative(false);
                }
                break;
            case msg_progress:
                if (progressActive) {
                    // Polled every 500 ms while progressActive is true; for example, an unchanged
                    // position and buffer post nothing to the UI.
                    int position = getCurrentTime(), buffer = getBufferedTime();
                    if (position != lastReportedTime || buffer != lastReportedBuffer) {
                        lastReportedTime = position;
                        lastReportedBuffer = buffer;
                        uiHandler.obtainMessage(msg_onprogress, position, buffer).sendToTarget();
                    }
                    workerHandler.sendEmptyMessageDelayed(msg_progress, 500);
                }
                break;
            case msg_seekInt:
                seekInternal(message.arg1);
                break;
            case msg_resumeAfterSeek:
                resumeAfterSeek();
                break;
            case msg_rewind:
                // A rewind is a seek to 0 that skips seekTo's bounds check.
                seekInternal(0);
                break;
        }
    }

    // native callbacks

    @Override
    public EPktChunk readEPC(int pktsReq) {
        // Called by the native engine to pull up to pktsReq packets; the chunk's third argument is
        // the count handed over, with -1 used together with stopped for end of stream or error.
        Logv(logTag, "need epc " + pktsReq);
        synchronized (this) {
            // Whole packets in the current fragment; for example, 47,000 bytes give 250 packets.
            int pktsTotal = cache.sizeOf(currentBitrate, fragmentIndex) / 188;
            int pktsAvail = pktsTotal - packetOffset;
            EPktChunk epc;
            // True only while reading the last fragment of currentBitrate.
            boolean isEos = (fragmentIndex == fragmentCounts.get(currentBitrate) - 1);
            if (seeking || discontinuityPending) {
                // seek or discontinuity in progress, return empty chunk
                Logv(logTag, "repc seek");
                pktsAvail = 0;
                epc = new EPktChunk(false, 0, 0, null);
            } else if (pktsAvail < 0) {
                Loge(logTag, "repc: error");
                pktsAvail = 0;
                stopped = true;
                epc = new EPktChunk(false, 0, -1, null);
            } else if (pktsAvail == 0) {
                // a fully consumed last fragment means end of stream
                if (!isEos || pktsTotal == 0) {
                    // Reached when the current fragment is not the last or holds no packets; an
                    // empty chunk is returned without stopping.
                    epc = new EPktChunk(false, 0, 0, null);
                } else {
                    stopped = true;
                    epc = new EPktChunk(false, 0, -1, null);
                }
            } else if (pktsAvail >= pktsReq) {
                // For example, 250 packets at offset 100 with 100 requested hand over packets 100
                // to 199.
                pktsAvail = pktsReq;
                byte[] data = copyPackets(cache.get(currentBitrate, fragmentIndex), packetOffset, pktsAvail);
                epc = new EPktChunk(false, 0, pktsAvail, data);
            } else {
                // return the available packet count
                byte[] data = copyPackets(cache.get(currentBitrate, fragmentIndex), packetOffset, pktsAvail);
                epc = new EPktChunk(false, 0, pktsAvail, data);
            }
            // An empty handout means the engine may have run dry, so the next start must force an
            // enqueue.
            needsForceEnqueue = pktsAvail == 0;
            packetOffset += pktsAvail;

            // check and advance frag offset
            if (packetOffset == pktsTotal
                    && pktsTotal != 0
                    && !isEos) {
                // The last fragment is never passed, so its offset stays at the end and the next
                // call reports end of stream.
                Logv(logTag, "switch to next");
                fragmentIndex++;
                packetOffset = 0;
            }

            // During a seek or pending jump, targetFragment must stay on the destination rather
            // than follow the old read position.
            if (!seeking && !discontinuityPending)
                targetFragment = fragmentIndex;
            // Eviction runs on each pull, around the fragment being read.
            clearStaleFragments(currentBitrate, targetFragment);
            cache.report();
            return epc;
        }
    }

    @Override
    public void setDiscontinuityPoints() {
        // Applies the stored jump only when all three parts are set, and lets readEPC serve data
        // again.
        if (discontinuityBitrate >= 0 && discontinuityFragment >= 0 && discontinuityOffset >= 0) {
            currentBitrate = discontinuityBitrate;
            fragmentIndex = discontinuityFragment;
            packetOffset = discontinuityOffset;
            Logv(logTag, "disc pts set : (" + currentBitrate + ", " + fragmentIndex + ", " + packetOffset + ")");
            discontinuityPending = false;
        }
        // Reset even when nothing was applied, so a repeated call cannot reapply an old position.
        discontinuityOffset = -1;
        discontinuityFragment = -1;
        discontinuityBitrate = -1;
    }

    @Override
    public void onStreamEnd() {
        Logv(logTag, "eop");
        // Forwarded to the main looper, where listeners get onStopped.
        uiHandler.sendEmptyMessage(msg_eos);
    }

    // private methods

    private void notifyInitialized(boolean restore) {
        for (VdoPlayer.OnInitializationListener l : initListeners) {
            l.onInitializationSuccess(this, restore);
        }
    }

    private void notifyInitFailed(VdoPlayer.InitializationResult error) {
        for (VdoPlayer.OnInitializationListener l : initListeners) {
            l.onInitializationFailure(error);
        }
    }

    private void notifyPlaybackState(boolean playing) {
        for (VdoPlayer.OnPlaybackEventListener l : playbackListeners) {
            if (playing) {
                l.onPlaying();
            } else {
                l.onPaused();
            }
        }
    }

    private void notifyStopped() {
        for (VdoPlayer.OnPlaybackEventListener l : playbackListeners) {
            l.onStopped();
        }
    }

    private void addInitListener(VdoPlayer.OnInitializationListener listener) {
        if (listener != null) {
            initListeners.add(listener);
        }
    }

    private void addPlaybackListener(VdoPlayer.OnPlaybackEventListener listener) {
        if (listener != null) {
            playbackListeners.add(listener);
        }
    }

    private void openSource(SourceSpec spec, int resumeTime, boolean restore) {
        // On IOException the error is INTERNAL_ERROR; a result that did not open forwards the
        // loader's own initResult.
        SourceQueryResult result;

        try {
            result = loader.openSource(context, spec);
        } catch (IOException e) {
            Loge(logTag, Log.getStackTraceString(e));
            uiHandler
                    .obtainMessage(msg_onerror, VdoPlayer.InitializationResult.INTERNAL_ERROR)
                    .sendToTarget();
            return;
        }

        if (!result.opened) {
            uiHandler.obtainMessage(msg_onerror, result.initResult).sendToTarget();
            return;
        }

        Logv(logTag, "query result: " + result.meta);
        try {
            // Expects a "bitrate" array, a "duration" and a "points" object keyed by bitrate as
            // text, each entry with "fragmentCount" and "times"; any missing key or wrong type
            // throws JSONException and is reported as ERROR_PARSING_META.
            JSONObject jMeta = new JSONObject(result.meta);
            // bitrates
            JSONArray jBitrates = jMeta.getJSONArray("bitrate");
            bitrates = new int[jBitrates.length()];
            for (int i = 0; i < jBitrates.length(); i++)
                bitrates[i] = jBitrates.getInt(i);
            Arrays.sort(bitrates);
            currentBitrate = bitrates[0];
            duration = jMeta.getInt("duration");
            // create fragment count hash using 'points' field
            JSONObject jPoints = jMeta.getJSONObject("points");
            fragmentCounts = new SparseIntArray();
            fragmentTimes = new SparseArray<>();
            StringBuilder sb = new StringBuilder();
            for (int bitrate : bitrates) {
                int fc = jPoints.getJSONObject(String.valueOf(bitrate)).getInt("fragmentCount");
                fragmentCounts.put(bitrate, fc);
                sb.append(bitrate).append(" : ").append(fc).append(", ");
                // add start times
                JSONArray times = jPoints.getJSONObject(String.valueOf(bitrate)).getJSONArray("times");
                double[] timeArr = new double[times.length()];
                for (int i = 0; i < times.length(); i++)
                    timeArr[i] = times.optDouble(i);
                fragmentTimes.put(bitrate, timeArr);
            }
            Logv(logTag, "fcounts from points = " + sb.toString());
        } catch (JSONException e) {
            Loge(logTag, Log.getStackTraceString(e));
            uiHandler
                    .obtainMessage(msg_onerror, VdoPlayer.InitializationResult.ERROR_PARSING_META)
                    .sendToTarget();
            return;
        }

        if (!attachSurface()) {
            uiHandler
                    .obtainMessage(msg_onerror, VdoPlayer.InitializationResult.INTERNAL_ERROR)
                    .sendToTarget();
            return;
        }

        // Ready is reported before any fragment is loaded; the native streaming player is only
        // created later, in handleFragmentReady.
        uiHandler.obtainMessage(msg_onready, restore ? 1 : 0, 0).sendToTarget();

        // The start fragment is the one containing resumeTime, read from its first packet.
        targetFragment = findFragmentIndex(currentBitrate, resumeTime)[0];
        loadFragmentIndex = targetFragment;
        packetOffset = 0;
        fragmentIndex = targetFragment;
        targetBitrate = currentBitrate;
        loadingActive = true;
        progressActive = true;
        // Starts both worker loops; loaded fragments then drive engine creation through
        // msg_handleLoaded.
        workerHandler.obtainMessage(msg_loadOffset).sendToTarget();
        workerHandler.sendEmptyMessage(msg_progress);
    }

    private boolean attachSurface() {
        // Creates the engine before attaching the surface; a RuntimeException from attach, thrown
        // for a null or invalid surface, turns into false.
        SurfaceHolder surfaceHolder = playerView.getHolder();
        if (surfaceSink == null) {
            surfaceSink = new SurfaceVideoSink(surfaceHolder);
        }
        activeSink = surfaceSink;

        NativeOPIntf.createEngine(this, "wuteva", initParams.offlinePlayback);
        try {
            activeSink.attach();
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    private boolean createStreamingPlayer() {
        return NativeOPIntf.createStreamingMediaPlayer();
    }

    private boolean recreatePlayer() {
        // Used after readEPC marked the stream stopped; success clears stopped and
        // needsForceEnqueue, so the next start uses a plain play call.
        NativeOPIntf.createEngine(this, "wuteva", initParams.offlinePlayback);
        if (NativeOPIntf.createStreamingMediaPlayer()) {
            needsForceEnqueue = false;
            stopped = false;
            Logv(logTag, "player recreated");
            return true;
        } else {
            Loge(logTag, "player recreation failed");
            return false;
        }
    }

    private void loadAhead() {
        // async
        synchronized (this) {
            // If readEPC moved the target past the load pointer, the pointer jumps ahead so
            // fragments already behind playback are not requested.
            if (loadFragmentIndex < targetFragment) {
                Loge(logTag, "ALERT! offset behind target pointer");
                loadFragmentIndex = targetFragment;
            }
            // With targetFragment 5, lookahead 10 and 12 fragments, the window ends at min(11, 14)
            // = 11; a pointer at 8 then loads 8, 9, 10 and 11 and ends at 12.
            int maxTarFrag = Math.min(fragmentCounts.get(targetBitrate) - 1, targetFragment + lookaheadCount - 1);
            int loadCount = maxTarFrag - loadFragmentIndex + 1;
            Logv(logTag, "maxTarFrag = " + maxTarFrag + ", loadCount = " + loadCount);
            if (loadCount > 0) {
                for (int i = 0; i < loadCount; i++) {
                    pendingLoads.add(fragmentKey(targetBitrate, loadFragmentIndex));
                    loadFragment(targetBitrate, loadFragmentIndex);
                    loadFragmentIndex++;
                }
            } else if (loadCount < 0) {
                Loge(logTag, "ALERT! offset too high, " + loadFragmentIndex);
            }
        }
    }

    private void loadFragment(final int bitrate, final int fragment) {
        Logv(logTag, "load " + bitrate + "_" + fragment);
        // The loaded data goes into the cache and its key into loadedKeys for later eviction, then
        // the worker is told through msg_handleLoaded.
        loader.loadFragment(bitrate, fragment, new DataLoader.OnDataLoadedListener() {
            @Override
            public void onFragmentLoaded(int reso, int fragSeq, DataLoader.Result result) {
                synchronized (VdoOmxPlayer.this) {
                    // A result without data moves the load pointer back, so loadAhead requests the
                    // fragment again.
                    if (result.hasData) {
                        Logv(logTag, "loaded " + reso + "_" + fragSeq + ", size = " + result.data.length / 1024 + " kB");
                        cache.put(reso, fragSeq, result.data);
                        loadedKeys.add(fragmentKey(reso, fragSeq));
                        pendingLoads.remove(fragmentKey(reso, fragSeq));
                        workerHandler.obtainMessage(msg_handleLoaded, reso, fragSeq).sendToTarget();
                    } else if (fragSeq < loadFragmentIndex) {
                        loadFragmentIndex = fragSeq;
                    }
                }
            }
        });
    }

    private void handleFragmentReady(int reso, int fragSeq) {
        // Decides what a newly cached fragment unlocks: engine creation first, later a seek resume
        // or playback start.
        Logv(logTag, "onloaded " + fragmentKey(reso, fragSeq));
        // The native player is created only once the start position of the current bitrate holds
        // enough buffer.
        if (!engineReady) {
            synchronized (this) {
                // The engine is created only when the read start position holds enough buffer,
                // counted from offset 0.
                if (hasEnoughBuffer(currentBitrate, fragmentIndex, 0)) {
                    // try init engine
                    engineReady = createStreamingPlayer();
                    if (!engineReady) {
                        Loge(logTag, "op init failed");
                    }
                }
            }
        } else {
            synchronized (this) {
                boolean enoughBuffer = hasEnoughBuffer(targetBitrate, targetFragment, 0);
                if (seeking) {
                    if (enoughBuffer) {
                        // Completes a seek whose target was not yet buffered when seekInternal
                        // ran; the resume comes 500 ms later.
                        workerHandler.sendEmptyMessageDelayed(msg_resumeAfterSeek, 500);
                    }
                } else if (playing && enoughBuffer) {
                    setPlayingNative(true);
                }
            }
        }
    }

    private void seekInternal(int targetPosition) {
        // The engine is paused before the pointers move so no stale data is played.
        setPlayingNative(false);
        // find target fragment and offset
        int[] fragmentAndOffset = findFragmentIndex(targetBitrate, targetPosition);
        int targetFrag = fragmentAndOffset[0], targetOffset = fragmentAndOffset[1];
        Logv(logTag, "targetPts (" + targetBitrate + ", " + targetFrag + ", " + targetOffset + ")");
        // look if already present
        synchronized (this) {
            // seeking is set first, so readEPC stops feeding the old position while the target is
            // prepared.
            seeking = true;
            loadFragmentIndex = targetFrag;
            targetFragment = targetFrag;
            if (hasEnoughBuffer(targetBitrate, targetFragment, 0)) {
                // resume instantly
                Logv(logTag, "resume now");
                workerHandler.sendEmptyMessageDelayed(msg_resumeAfterSeek, 500);
            } else {
                Logv(logTag, "resume later");

            }
        }
    }

    private void resumeAfterSeek() {
        // The seeking check makes a resume queued before restart cleared the flag do nothing.
        if (seeking) {
            Logv(logTag, "resumeAS");
            seeking = false;
            // After readEPC stopped the stream the engine cannot continue, so the read position is
            // set directly and the player recreated; otherwise a discontinuity moves it.
            if (stopped) {
                Logv(logTag, "resumeAS: rN");
                currentBitrate = targetBitrate;
                fragmentIndex = targetFragment;
                packetOffset = 0;
                if (recreatePlayer() && playing) {
                    setPlayingNative(true);
                }
            } else {
                setDiscontinuity(false, targetBitrate, targetFragment, 0);
                if (playing) setPlayingNative(true);
            }
        }
    }

    private void setDiscontinuity(boolean isSub, int bitrate, int fragment, int offset) {
        // Stores the jump and asks the engine to apply it; readEPC serves nothing until
        // setDiscontinuityPoints clears the pending flag.
        Logv(logTag, "set discPts = (" + fragment + ", " + offset + ")");
        discontinuityBitrate = bitrate;
        discontinuityFragment = fragment;
        discontinuityOffset = offset;
        discontinuityPending = true;
        NativeOPIntf.setDiscontinuity(isSub);
    }

    private void clearStaleFragments(int keepBitrate, int targetFrag) {
        // keep fragments from two behind the target up to the lookahead window
        Logv(logTag, "clear target: " + fragmentKey(keepBitrate, targetFrag));
        // With targetFrag 10 and lookahead 10, fragments 8 to 20 stay and others of keepBitrate
        // are removed; only keys whose text starts with keepBitrate are examined, and readEPC
        // calls this while holding the lock.
        int count = 0;
        Iterator<String> iter = loadedKeys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!key.startsWith(String.valueOf(keepBitrate))) continue;
            // The fragment number is the text after the underscore in the key.
            int frag = Integer.valueOf(key.split("_")[1]);
            if (frag < targetFrag - 2 || frag > targetFrag + lookaheadCount) {
                cache.clear(keepBitrate, frag);
                iter.remove();
                count++;
            }
        }
        Logv(logTag, "cleared " + count);
    }

    private void setPlayingNative(boolean on) {
        // Starting after an empty handout goes through forceEnqueue; if that fails, the flag stays
        // set for the next try.
        if (on && needsForceEnqueue) {
            Logv(logTag, "resume by FE");
            forceEnqueue();
        } else {
            NativeOPIntf.setPlayingStreamingMediaPlayer(on);
        }
    }

    private boolean forceEnqueue() {
        // Clears needsForceEnqueue only when the native call reports success.
        if (NativeOPIntf.forceEnqueue1()) {
            Logv(logTag, "forceEnqueue successful");
            needsForceEnqueue = false;
            return true;
        } else {
            return false;
        }
    }

    private int getBufferedTime() {
        // Finds the end of the unbroken run of cached fragments from the read position and returns
        // the start time of the next one.
        int bitrate = currentBitrate;
        int frag;
        synchronized (this) {
            // For example, with fragmentIndex 3 and fragments 3, 4 and 5 cached but not 6, frag
            // ends at 5; if 3 is missing, frag stays 2.
            for (frag = fragmentIndex - 1; cache.has(bitrate, frag + 1); frag++)
                ;
        }
        // frag is the last fragment of the continuous buffer
        boolean isEos = frag + 1 >= fragmentCounts.get(bitrate);
        // Fragment times are in seconds, so a next-fragment start of 24.0 returns 24000; running
        // past the last fragment returns the full duration.
        return isEos ? duration : (int) (1000 * fragmentTimes.get(bitrate)[frag + 1]);
    }

    private boolean hasEnoughBuffer(int bitrate, int startFragment, int startOffset) {
        // Sums packets of consecutive cached fragments from the start offset until the threshold
        // is met or the stream ends; a missing fragment before that gives false.
        if (!cache.has(bitrate, startFragment)) return false;
        int totalPackets = cache.sizeOf(bitrate, startFragment) / 188 - startOffset;
        int i = 1;
        boolean isEos = false;
        while (totalPackets < bufferThresholdPackets
                && (startFragment + i >= fragmentCounts.get(bitrate) || cache.has(bitrate, startFragment + i))) {
            isEos = startFragment + i >= fragmentCounts.get(bitrate);
            if (isEos) break;
            totalPackets += cache.sizeOf(bitrate, startFragment + i) / 188;
            i++;
        }
        return isEos || totalPackets >= bufferThresholdPackets;
    }

    private int[] findFragmentIndex(int bitrate, int ptsMillis) {
        // Walks the start times until the next one exceeds the target; with times 0, 4.0 and 8.0 a
        // target of 5000 ms gives fragment 1, and 9000 ms stops at the last fragment, 2.
        int fragIndex = -1, fragOffset = 0;
        int fragTotal = fragmentCounts.get(bitrate);
        while (ptsMillis / 1000.0 - fragmentTimes.get(bitrate)[fragIndex + 1] >= 0.0) {
            fragIndex++;
            if (fragIndex == fragTotal - 1)
                break;
        }
        // A target before the first start time leaves the index at -1, clamped to 0.
        if (fragIndex < 0) {
            Logv(logTag, "ALERT! target fragment < 0");
            fragIndex = 0;
        }
        return new int[]{fragIndex, fragOffset};
    }

    private static String fragmentKey(int bitrate, int fragment) {
        return String.valueOf(bitrate) + "_" + String.valueOf(fragment);
    }

    private static byte[] copyPackets(byte[] data, int offset, int count) {
        // Packet offsets become byte ranges; offset 200 with count 50 copies bytes 37,600 to
        // 47,000.
        int bytesPerPacket = 188;
        return java.util.Arrays.copyOfRange(data, offset * bytesPerPacket, offset * bytesPerPacket + count * bytesPerPacket);
    }

    private static SourceSpec buildSourceSpec(VdoPlayer.VdoInitParams params) {
        // Offline playback reads from a local folder by videoId; otherwise the source is described
        // by the otp value alone.
        if (params.offlinePlayback) {
            return new SourceSpec(SourceSpec.SOURCE_TYPE_LOCAL, params.videoId, params.localPathToFolder);
        } else {
            return new SourceSpec(params.otp);
        }
    }

    /**
     * Output target for decoded video; attach signals failure by throwing a RuntimeException.
     */
    abstract static class VideoSink {
        abstract void attach();
    }

    /**
     * Sends video to the Surface held by a SurfaceView's holder.
     */
    static class SurfaceVideoSink extends VideoSink {
        private final SurfaceHolder holder;

        SurfaceVideoSink(SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        void attach() {
            // Throws for a null or invalid surface, which attachSurface reports as an
            // initialization error.
            Surface surface = holder.getSurface();
            if (surface == null) {
                Loge("VSink", "Surface NULL!!!");
                throw new RuntimeException("Surface null");
            } else if (!surface.isValid()) {
                Loge("VSink", "Surface INVALID!!! " + Log.getStackTraceString(new Exception()));
                throw new RuntimeException("Surface invalid");
            }
            NativeOPIntf.setSurface(surface);
            // This Java Surface object is released right after being handed to the native side.
            surface.release();
        }
    }
}
