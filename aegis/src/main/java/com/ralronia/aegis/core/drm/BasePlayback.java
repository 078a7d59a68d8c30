package com.ralronia.aegis.core.drm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.text.SubtitleDecoderException;

import com.ralronia.aegis.ExternalDisplayMonitor;
import com.ralronia.aegis.core.download.CacheDirectories;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.playback.PlaybackUtil;
import com.ralronia.aegis.core.security.widevine.DrmLevel;
import com.ralronia.aegis.core.session.PlaybackSessionManager;
import com.ralronia.aegis.core.session.Session;
import com.ralronia.aegis.core.usage.ApiUsageLogger;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The player of one video at a time: it loads the video's meta ({@link ManifestLoader}), has the
 * subclass prepare the manifest and build the media item, plays it with a media3 player on a
 * SurfaceView, and tells the listeners of its state changes, seeks and errors.
 * <p>
 * The subclass reports through {@link #handler}: message 1 with a {@link PlaybackError} when the
 * video can't be played, message 2 when the manifest is prepared and the media item can be built.
 */
public abstract class BasePlayback implements VdoPlayer {

    private static final String TAG = "VdoPlayback";

    protected final Context context;
    protected final Context appContext;
    protected final Player player;
    protected final SurfaceView surfaceView;
    protected Session session;
    protected final Handler handler;

    protected ManifestLoader.ManifestInfo info;
    protected MetaParser metaParser;
    protected PlayerOption playerOption;
    protected final List<Caption> subtitles = new ArrayList<>();
    protected String mediaId;
    protected MediaInfo mediaInfo;
    protected String title;
    protected String description;
    protected String thumbnail;

    /** Crypto failures counted towards a retry; see DashPlayback.toPlaybackError. */
    protected int cryptoErrorCount;
    protected boolean cryptoRetryEnabled;
    protected String pendingErrorMessage = "";

    private final CopyOnWriteArraySet<PlaybackEventListener> listeners = new CopyOnWriteArraySet<>();
    private ManifestLoader manifestLoader;
    private boolean licenseDurationReported;

    protected BasePlayback(Context context, Player player, SurfaceView surfaceView, Session session) {
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.player = player;
        this.surfaceView = surfaceView;
        this.session = session;
        this.handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        player.setVideoSurfaceView(surfaceView);
        player.addListener(playerListener);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(displayReceiver,
                new IntentFilter(ExternalDisplayMonitor.ACTION_PLAY_PROTOCOL));
    }

    /**
     * Stops playback when the external display monitor broadcasts the insecure state (an external
     * display while blocking is on); its broadcasts of a display's info alone change nothing.
     */
    private final BroadcastReceiver displayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.hasExtra(ExternalDisplayMonitor.VDO_EXTERNAL_DISPLAY_SCANNER)
                    && !intent.getBooleanExtra(ExternalDisplayMonitor.VDO_EXTERNAL_DISPLAY_SCANNER, true)) {
                CoreUtils.logError(TAG, "external display while blocking is on: playback stopped");
                stop();
            }
        }
    };

    /**
     * The media3 player for a playback: it reads the media through the SDK's media cache and its
     * data source (Cronet, or OkHttp without it), and requests licences through {@link DrmCallback}.
     */
    public static ExoPlayer buildPlayer(Context context) {
        return new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(CacheDirectories.getCacheDataSourceFactory(context))
                        .setDrmSessionManagerProvider(mediaItem -> DrmCallback.sessionManager(context, mediaItem)))
                .build();
    }

    /** Reads the meta of the manifest info, and sends message 2 when it is prepared, or 1. */
    protected abstract void prepareManifest(ManifestLoader.ManifestInfo info);

    /** The media item of the prepared manifest, with its DRM configuration and captions. */
    protected abstract MediaItem buildMediaItem(Handler handler, String userAgent, DrmLevel drmLevel);

    /** Saves the remaining durations of the offline licence in use. */
    protected abstract void reportLicenseDuration();

    /** The error code, message and details of a player failure. */
    protected abstract PlaybackError toPlaybackError(PlaybackException e);

    /** The player options of the loaded video. */
    public abstract PlayerOption getPlayerOptions();

    /**
     * Whether an unexpected player failure came from the captions: a subtitle decoding error in
     * its causes, or a throw from media3's text renderer or subtitle parsers.
     */
    protected boolean isSubtitleError(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SubtitleDecoderException) return true;
            for (StackTraceElement frame : t.getStackTrace()) {
                String name = frame.getClassName();
                if (name.startsWith("androidx.media3.exoplayer.text.") || name.startsWith("androidx.media3.extractor.text.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Forgets the loaded video: its media item, meta, captions and error counts. */
    public void reset() {
        player.clearMediaItems();
        info = null;
        metaParser = null;
        playerOption = null;
        subtitles.clear();
        mediaId = null;
        mediaInfo = null;
        title = null;
        description = null;
        thumbnail = null;
        cryptoErrorCount = 0;
        pendingErrorMessage = "";
        licenseDurationReported = false;
    }

    @Override
    public void load(VdoInitParams vdoInitParams) {
        ApiUsageLogger.getInstance(appContext).recordUsage();
        stop();
        reset();
        String videoId = vdoInitParams.mediaId != null ? vdoInitParams.mediaId : PlaybackUtil.decodeVideoId(vdoInitParams.playbackInfo);
        session = PlaybackSessionManager.getInstance().createSession(appContext, videoId,
                vdoInitParams.playbackInfo, vdoInitParams.token, null, false, false, null);
        manifestLoader = new ManifestLoader(appContext);
        manifestLoader.load(vdoInitParams, UUID.randomUUID().toString(), new ManifestLoader.Listener() {
            @Override
            public void onLoaded(ManifestLoader.ManifestInfo manifestInfo) {
                info = manifestInfo;
                prepareManifest(manifestInfo);
            }

            @Override
            public void onFailed(PlaybackError error) {
                handler.obtainMessage(1, error).sendToTarget();
            }
        });
    }

    private boolean handleMessage(Message message) {
        if (message.what == 1) {
            dispatchError((PlaybackError) message.obj);
        } else if (message.what == 2) {
            player.setMediaItem(buildMediaItem(handler, CoreUtils.getUserAgent(), DrmLevel.ofDevice()));
            player.prepare();
        }
        return true;
    }

    private void dispatchError(PlaybackError error) {
        CoreUtils.logError(TAG, "playback error " + error);
        int httpStatus = error.info != null ? error.info.responseCode : -1;
        ErrorDescription errorDescription = new ErrorDescription(error.code, error.message, httpStatus);
        for (PlaybackEventListener listener : listeners) {
            listener.onError(errorDescription);
        }
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player p, Player.Events events) {
            if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                for (PlaybackEventListener listener : listeners) {
                    listener.onPlayerStateChanged(p.getPlayWhenReady(), p.getPlaybackState());
                }
            }
            // An offline licence's remaining time is read once its video is ready to play.
            if (p.getPlaybackState() == Player.STATE_READY && info != null && info.options.isOffline()
                    && !licenseDurationReported) {
                licenseDurationReported = true;
                new Thread(BasePlayback.this::reportLicenseDuration, "VdoLicenseDuration").start();
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                for (PlaybackEventListener listener : listeners) {
                    listener.onSeekTo(newPosition.positionMs);
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            PlaybackError playbackError;
            try {
                playbackError = toPlaybackError(error);
            } catch (Exception e) {
                CoreUtils.logError(TAG, Log.getStackTraceString(e));
                playbackError = new PlaybackError(6101, error.getMessage(),
                        new PlaybackErrorInfo(error.getErrorCodeName(), -1, null, Log.getStackTraceString(error)));
            }
            dispatchError(playbackError);
        }
    };

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        if (listener != null) listeners.add(listener);
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Track[] getAvailableTracks() {
        return tracks(false);
    }

    @Override
    public Track[] getSelectedTracks() {
        return tracks(true);
    }

    /** The audio and video tracks of the current media, or only those playing. */
    private Track[] tracks(boolean selectedOnly) {
        List<Track> out = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            int type = trackType(group.getType());
            if (type == 0) continue;
            for (int i = 0; i < group.length; i++) {
                if (selectedOnly && !group.isTrackSelected(i)) continue;
                out.add(toTrack(type, group.getTrackFormat(i)));
            }
        }
        return out.toArray(new Track[0]);
    }

    /** 1 for audio, 2 for video, 0 for any other media3 track type. */
    private static int trackType(int media3Type) {
        return media3Type == C.TRACK_TYPE_AUDIO ? Track.TYPE_AUDIO : media3Type == C.TRACK_TYPE_VIDEO ? Track.TYPE_VIDEO : 0;
    }

    private static Track toTrack(int type, Format format) {
        return new Track(type, format.bitrate / 1000, format.language, format.width, format.height);
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        TrackSelectionParameters.Builder builder =
                player.getTrackSelectionParameters().buildUpon().clearOverrides();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            int type = trackType(group.getType());
            List<Integer> chosen = new ArrayList<>();
            for (int i = 0; type != 0 && i < group.length; i++) {
                Track candidate = toTrack(type, group.getTrackFormat(i));
                for (Track track : tracks) {
                    if (sameTrack(track, candidate)) chosen.add(i);
                }
            }
            if (!chosen.isEmpty()) {
                builder.addOverride(new TrackSelectionOverride(group.getMediaTrackGroup(), chosen));
            }
        }
        player.setTrackSelectionParameters(builder.build());
    }

    private static boolean sameTrack(Track a, Track b) {
        return a.type == b.type && a.bitrate == b.bitrate && a.height == b.height && a.width == b.width
                && Objects.equals(a.language, b.language);
    }

    @Override
    public boolean isAdaptive() {
        for (TrackSelectionOverride override : player.getTrackSelectionParameters().overrides.values()) {
            if (override.getType() == C.TRACK_TYPE_VIDEO) return false;
        }
        return true;
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    @Override
    public float getPlaybackSpeed() {
        return player.getPlaybackParameters().speed;
    }

    @Override
    public long getBufferedTime() {
        return player.getBufferedPosition();
    }

    @Override
    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    /** Stops loading and playing, and ends the video's analytics session. */
    public void stop() {
        if (manifestLoader != null) {
            manifestLoader.cancel();
            manifestLoader = null;
        }
        handler.removeCallbacksAndMessages(null);
        player.stop();
        if (session != null) {
            PlaybackSessionManager.getInstance().removeSessions(session);
            session = null;
        }
    }

    @Override
    public void release() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(displayReceiver);
        stop();
        listeners.clear();
        player.removeListener(playerListener);
        player.release();
    }

    @Override
    public void seekTo(long ts) {
        player.seekTo(ts);
    }

    @Override
    public long getCurrentTime() {
        return player.getCurrentPosition();
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return mediaInfo;
    }

    /** The duration of the loaded video, 0 while it is not known. */
    @Override
    public long getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    /** This player has no playback properties beyond its getters: always null. */
    @Override
    public Object getPlaybackProperty(String property) {
        return null;
    }
}
