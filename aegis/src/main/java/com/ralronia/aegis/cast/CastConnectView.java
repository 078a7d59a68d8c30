/*
 * Shows a casting screen whose title, device text and controls follow the current cast session,
 * and turns clicks into cast actions. Callers must call setCastContext before bindCastState or any
 * click, and setCastVideoPlayerListener before the play-on-cast control is used, since neither
 * reference is null-checked. When the session has media loaded, bindCastState reads its custom
 * data and compares the playbackInfo string with the one passed in. That comparison decides
 * whether the title or the play-on-cast control is shown. Without loaded media it instead observes
 * the passed title LiveData and shows each new value.
 */
package com.ralronia.aegis.cast;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.log.Logger;
import com.ralronia.aegis.core.meta.VideoMeta;

import org.json.JSONObject;

/**
 * View shown while casting. Displays the title of the cast media and the cast device, and offers
 * controls to play the current video on the cast device, stop casting or open the expanded
 * controls. Works with the passed instance of CastContext.
 */

public class CastConnectView extends FrameLayout {

    private static final String TAG = "CastConnectView";

    /**
     * Called only from notifyConnected, and only while the current session exists and is
     * connected.
     */
    public interface CastVideoPlayerListener {
        void onConnected();
    }

    private final LinearLayout containerView;
    private final TextView titleView;
    private final TextView deviceInfoView;
    private final View playOnCastView;
    private final View disconnectView;
    private final Context context;
    private CastContext castContext;
    private CastVideoPlayerListener videoPlayerListener;
    /**
     * The LiveData and observer from the latest bindCastState call, kept so that the next call can
     * unregister them.
     */
    private MutableLiveData<String> observedTitle;
    private Observer<String> titleObserver;

    public CastConnectView(Context context) {
        this(context, null);
    }

    public CastConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this FrameLayout itself, so the findViewById calls below find
     * its children.
     */
    public CastConnectView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ControlClickListener listener = new ControlClickListener();

        LayoutInflater.from(context).inflate(R.layout.vdo_cast_connect_screen, this);

        containerView = findViewById(R.id.container_all);
        containerView.setVisibility(VISIBLE);
        containerView.setOnClickListener(listener);

        playOnCastView = findViewById(R.id.playOnCast);
        playOnCastView.setOnClickListener(listener);
        disconnectView = findViewById(R.id.btn_disconnect);
        disconnectView.setOnClickListener(listener);

        titleView = findViewById(R.id.tvTitle);
        titleView.setVisibility(VISIBLE);

        deviceInfoView = findViewById(R.id.deviceInfo);
        deviceInfoView.setVisibility(VISIBLE);
        deviceInfoView.setOnClickListener(listener);

        setOnClickListener(listener);   // also handles clicks on the view itself

        this.context = context;
    }

    /**
     * If there is no session or no device, the text is left unchanged. Otherwise the localized
     * prefix and the friendly name are joined with no separator added, so any spacing has to come
     * from the string resource.
     */
    private void setDeviceInfo(@Nullable CastSession castSession) {
        CastDevice castDevice = null;
        if (castSession != null) {
            castDevice = castSession.getCastDevice();
        }
        if (castDevice != null) {
            final String nowPlayingOn = context.getResources().getString(R.string.now_playing_on);
            deviceInfoView.setText(String.format("%s%s", nowPlayingOn, castDevice.getFriendlyName()));
        }
    }

    /**
     * A null or disconnected session makes the click a no-op, so the listener is never told about
     * a session that cannot play.
     */
    private void notifyConnected() {
        if (castContext.getSessionManager().getCurrentCastSession() != null &&
                castContext.getSessionManager().getCurrentCastSession().isConnected()) {
            videoPlayerListener.onConnected();
        }
    }

    /**
     * Passing true asks the framework to also stop the receiver app rather than only leaving the
     * session.
     */
    private void stopCasting() {
        castContext.getSessionManager().endCurrentSession(true);
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    public void setCastVideoPlayerListener(CastVideoPlayerListener castVideoPlayerListener) {
        this.videoPlayerListener = castVideoPlayerListener;
    }

    /**
     * The container is shown or hidden first, so that step holds even if a later step fails or
     * returns early. For example, passing "A" when the media's playbackInfo is "A" shows the title
     * and hides play-on-cast. Any other value hides the title and shows play-on-cast.
     */
    public void bindCastState(boolean isCasting, String newPlaybackInfo, MutableLiveData<String> title) {
        containerView.setVisibility(isCasting ? VISIBLE : GONE);
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        String extractedPlaybackInfo = null;
        if (castSession != null) {
            try {
                if (castSession.getRemoteMediaClient() != null &&
                        castSession.getRemoteMediaClient().getMediaInfo() != null) {
                    JSONObject data = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
                    if (data != null) {
                        // optString does not throw on a missing key, unlike the getString call in
                        // the click handler.
                        extractedPlaybackInfo = data.optString("playbackInfo");
                    }
                    String extractedMeta = null;
                    if (data != null) {
                        extractedMeta = data.optString("meta");
                    }
                    VideoMeta meta = new VideoMeta(extractedMeta);
                    titleView.setText(meta.getTitle());
                    // A null newPlaybackInfo throws here; the exception is caught below and only
                    // logged.
                    boolean playingInCast = newPlaybackInfo.equals(extractedPlaybackInfo);
                    titleView.setVisibility(playingInCast ? VISIBLE : GONE);
                    playOnCastView.setVisibility(playingInCast ? GONE : VISIBLE);
                    setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
                    // Loaded media takes priority, so no title observer is registered in this
                    // case.
                    return;
                }
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                // On failure the method stops without falling back to observing the title.
                return;
            }
        }
        // With no loaded media and no title, only the container visibility changes.
        if (title == null) {
            return;
        }
        try {
            // Each call replaces the observer registered by the previous call. The captured
            // castSession is null or has no media, so device info changes only if that session
            // reports a device.
            if (observedTitle != null) observedTitle.removeObserver(titleObserver);
            observedTitle = title;
            titleObserver = t -> {
                titleView.setText(t);
                titleView.setVisibility(VISIBLE);
                playOnCastView.setVisibility(GONE);
                setDeviceInfo(castSession);
            };
            // observeForever keeps the observer active regardless of any lifecycle until the next
            // call removes it. LiveData requires this call on the main thread.
            title.observeForever(titleObserver);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Dispatches on the identity of the clicked view. Clicks on this view itself match no branch
     * and do nothing.
     */
    private final class ControlClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == disconnectView) {
                stopCasting();
            } else if (v == playOnCastView) {
                notifyConnected();
            } else if (v == deviceInfoView || v == containerView){
                try{
                    // Throws if there is no session, media client or media info, or if the custom
                    // data lacks "meta". Every such failure is swallowed, so the click simply does
                    // nothing.
                    JSONObject data = castContext.getSessionManager().getCurrentCastSession().
                            getRemoteMediaClient().getMediaInfo().getCustomData();
                    String rawMetaInfo = data.getString("meta");
                    // expanded controls are only opened when the media carries meta
                    new VideoMeta(rawMetaInfo);
                    Intent intent = new Intent(context, CustomExpandedControlsActivity.class);
                    context.startActivity(intent);
                } catch (Exception ignored){
                }
            }
        }
    }
}
