/*
 * Shows a cast-connection screen with the title of what the receiver plays, the connected device,
 * a play-on-cast button and a disconnect button. setCastContext must be called before updateState
 * or a disconnect or play click, since those read the CastContext without a null check.
 * updateState compares the local playbackInfo with the one in the remote media's custom data to
 * choose between showing the title and offering the play button. When no remote media is found, it
 * falls back to observing a LiveData title. All clicks go through one ClickHandler, which compares
 * the clicked view.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CustomExpandedControlsActivity;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.core.datasource.LanguageProvider;

import org.json.JSONObject;

public class CastConnectView extends FrameLayout {

    private final Context context;
    private final View playOnCastButton;

    private final Button disconnectButton;

    private final TextView titleView;

    private final TextView deviceInfoView;

    private final LinearLayout containerView;

    /**
     * Called from the play-on-cast button only while a session is connected; it must be set before
     * that button is clicked.
     */
    private CastConnectionListener listener;

    private CastContext castContext;

    /**
     * The LiveData and observer from the last registration, kept so updateState can remove the old
     * observer before adding a new one.
     */
    private MutableLiveData<String> observedTitle;

    private Observer<String> titleObserver;

    public CastConnectView(Context context) {
        this(context, null);
    }

    public CastConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastConnectView(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ClickHandler clickListener = new ClickHandler();

        // Inflates into this view, which must happen before the findViewById calls below.
        LayoutInflater.from(context).inflate(R.layout.vdo_cast_connect_screen, this);

        containerView = findViewById(R.id.container_all);
        containerView.setVisibility(VISIBLE);
        containerView.setOnClickListener(clickListener);

        playOnCastButton = findViewById(R.id.playOnCast);
        playOnCastButton.setOnClickListener(clickListener);

        disconnectButton = findViewById(R.id.btn_disconnect);
        disconnectButton.setText(
                LanguageProvider.instance.getString(context, "DISCONNECT", R.string.cast_disconnect));
        disconnectButton.setOnClickListener(clickListener);

        titleView = findViewById(R.id.tvTitle);
        titleView.setVisibility(VISIBLE);

        deviceInfoView = findViewById(R.id.deviceInfo);
        deviceInfoView.setVisibility(VISIBLE);
        deviceInfoView.setOnClickListener(clickListener);

        // The root itself matches no branch in ClickHandler; setting the listener makes it
        // clickable, so touches on it stop here.
        setOnClickListener(clickListener);
        this.context = context;
    }

    /**
     * Shows the "now playing on" text followed by the name of the connected cast device.
     *
     * @param castSession The cast session.
     */
    private void setDeviceInfo(@Nullable CastSession castSession) {
        CastDevice castDevice = castSession != null ? castSession.getCastDevice() : null;
        if (castDevice != null) {
            String nowPlayingOn = LanguageProvider.instance.getString(context, "NOW_PLAYING_ON",
                    R.string.vdo_now_playing_on);
            // %s%s adds no separator, so any space between the label and the device name must come
            // from the label string.
            deviceInfoView.setText(String.format("%s%s", nowPlayingOn, castDevice.getFriendlyName()));
        }
    }

    /**
     * Ends the current cast session.
     */
    private void disconnectSession() {
        SessionManager sessionManager = castContext.getSessionManager();
        // Passing true also asks the receiver to stop casting rather than only leaving the
        // session.
        sessionManager.endCurrentSession(true);
    }

    private final class ClickHandler implements OnClickListener {
        @Override
        public void onClick(View view) {

            if (view == disconnectButton) {
                disconnectSession();
            } else if (view == playOnCastButton) {
                notifyListenerIfConnected();
            } else if (view == deviceInfoView || view == containerView) {
                try {
                    // Any missing link in this chain throws and is caught, so the expanded
                    // controls open only with a live session and media info.
                    RemoteMediaClient remoteMediaClient = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
                    MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
                    JSONObject customData = mediaInfo.getCustomData();
                    // getString throws when the custom data has no meta key, so the activity is
                    // started only when meta is present.
                    new MetaParser(customData.getString("meta"));
                    Intent intent = new Intent(context, CustomExpandedControlsActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // session or media metadata not available
                }
            }
        }
    }

    private void notifyListenerIfConnected() {
        if (castContext.getSessionManager().getCurrentCastSession() != null &&
                castContext.getSessionManager().getCurrentCastSession().isConnected()) {
            listener.onConnected();
        }
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    public interface CastConnectionListener {
        void onConnected();
    }

    public void setCastVideoPlayerListener(CastConnectionListener listener) {
        this.listener = listener;
    }

    public void updateState(boolean isShown, String playbackInfo, final MutableLiveData<String> titleData) {
        containerView.setVisibility(isShown ? VISIBLE : GONE);
        // Throws if setCastContext was not called; this line is outside the try.
        CastSession currentCastSession = castContext.getSessionManager().getCurrentCastSession();
        if (currentCastSession != null) {
            try {
                if (currentCastSession.getRemoteMediaClient() != null &&
                        currentCastSession.getRemoteMediaClient().getMediaInfo() != null) {
                    JSONObject customData =
                            currentCastSession.getRemoteMediaClient().getMediaInfo().getCustomData();
                    String metaString = null;
                    String currentPlayback = null;
                    if (customData != null) {
                        // optString gives an empty string for a missing key, so content with no
                        // playbackInfo only matches an empty local value.
                        currentPlayback = customData.optString("playbackInfo");
                    }
                    if (customData != null) {
                        metaString = customData.optString("meta");
                    }
                    MetaParser metaParser = new MetaParser(metaString);
                    titleView.setText(metaParser.getTitle());
                    // Example: local "A" and remote "A" shows the title and hides the play button;
                    // remote "B" hides the title and shows the button. A null playbackInfo throws
                    // here and lands in the catch.
                    boolean isSameContent = playbackInfo.equals(currentPlayback);
                    titleView.setVisibility(isSameContent ? VISIBLE : GONE);
                    playOnCastButton.setVisibility(isSameContent ? GONE : VISIBLE);
                    setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
                    // Returning here skips the LiveData fallback whenever remote media info
                    // exists.
                    return;
                }
            } catch (Exception exception) {
                CoreUtils.log("CastConnectView", Log.getStackTraceString(exception));
                return;
            }
        }
        // Reached when there is no session, no remote client or no media info; without titleData
        // the view keeps its previous text.
        if (titleData == null) {
            return;
        }
        try {
            // observeForever has no lifecycle, so each call that reaches this line replaces the
            // observer of the previous one. Calling it off the main thread throws, and that is
            // caught below.
            if (observedTitle != null) observedTitle.removeObserver(titleObserver);
            observedTitle = titleData;
            titleObserver = s -> {
                titleView.setText(s);
                titleView.setVisibility(VISIBLE);
                playOnCastButton.setVisibility(GONE);
                // Uses the session captured at call time, which may be null, in which case the
                // device text is left as is.
                setDeviceInfo(currentCastSession);
            };
            // If titleData already holds a value, LiveData delivers it to the new observer right
            // away.
            titleData.observeForever(titleObserver);
        } catch (Exception e) {
            CoreUtils.log("CastConnectView", Log.getStackTraceString(e));
        }
    }
}
