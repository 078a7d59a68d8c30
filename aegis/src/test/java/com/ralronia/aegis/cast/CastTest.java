/*
 * Robolectric tests of the Cast screens, with the Cast framework's context and session classes
 * shadowed. Each test first connects a receiver device, then loads a video whose meta it fetches
 * from a local HTTP server. It then checks CastConnectView and CustomExpandedControlsActivity
 * against what the receiver records: playback rate, position, volume and whether its app runs. The
 * main looper is idled after each action so that posted callbacks run before assertions.
 */
package com.ralronia.aegis.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.ui.CaptionSearchAdapter;
import com.ralronia.aegis.core.util.CaptionSearcher;
import com.ralronia.aegis.stubs.StandInServer;
import com.ralronia.aegis.stubs.cast.ShadowCastContext;
import com.ralronia.aegis.stubs.cast.ShadowCastSession;
import com.ralronia.aegis.stubs.cast.ShadowSession;
import com.ralronia.aegis.stubs.cast.ShadowSessionManager;
import com.ralronia.aegis.stubs.cast.StandInReceiver;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCastContext.class, ShadowSessionManager.class, ShadowSession.class, ShadowCastSession.class})
public class CastTest {

    // The device the tests cast to; its name is what the connect view's device text shows.
    private final StandInReceiver receiver = new StandInReceiver("Living room");
    private StandInServer server;
    private CastContext castContext;

    @Before
    public void connect() throws Exception {
        server = new StandInServer(0).start();
        // The SDK is pointed at the test server through this property, so it must be set before
        // anything loads.
        System.setProperty("aegis.server", server.url());
        // Clears the shadow's shared state from earlier tests before the shared instance is
        // fetched.
        ShadowCastContext.reset();
        castContext = CastContext.getSharedInstance(RuntimeEnvironment.getApplication());
        receiver.connect(castContext);
    }

    @After
    public void stop() {
        // Cleared so that later tests do not reach a closed server.
        System.clearProperty("aegis.server");
        server.close();
    }

    /** Casts the video with the stand-in's meta in the media's custom data, as a sender app does. */
    private String cast(String metaPath) throws Exception {
        // The meta JSON supplies the manifest URL and the title, and the whole text goes into the
        // media's custom data.
        String meta = new String(new URL(server.url() + metaPath).openStream().readAllBytes());
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, new MetaParser(meta).getTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, "Episode 1");
        // Loads through the current session's remote media client with a 4000 ms duration; the
        // custom data's playbackInfo "democlip-info" is the one the tests later pass to
        // updateState.
        castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().load(
                new MediaLoadRequestData.Builder().setMediaInfo(new MediaInfo.Builder(new MetaParser(meta).getManifestUrl())
                        .setMetadata(metadata).setStreamDuration(4000)
                        .setCustomData(new JSONObject().put("meta", meta).put("playbackInfo", "democlip-info")).build()).build());
        idle();
        return new MetaParser(meta).getTitle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CustomExpandedControlsActivity openControls() {
        // setup() takes the activity through create, start and resume, so its cast context
        // callback runs; the idle then lets queued work finish.
        CustomExpandedControlsActivity screen = Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup().get();
        idle();
        return screen;
    }

    /** Taps the button and returns the list of the options sheet it opened. */
    private static ListView openSheet(CustomExpandedControlsActivity screen, View button) {
        button.performClick();
        idle();
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(VdoPlayerUIFragment.class.getName());
        // requireDialog throws if the sheet's dialog was not created, which fails the test at
        // once.
        return ((androidx.appcompat.app.AlertDialog) sheet.requireDialog()).getListView();
    }

    @Test
    public void castingIsRegisteredWithTheExpandedControls() {
        CastOptions options = castContext.getCastOptions();
        String controls = CustomExpandedControlsActivity.class.getName();
        // The options come from the app's Cast options provider; the expanded controller and the
        // notification must both open CustomExpandedControlsActivity.
        assertEquals("CAST_RECEIVER_APP_ID", options.getReceiverApplicationId());
        assertEquals(controls, options.getCastMediaOptions().getExpandedControllerActivityClassName());
        assertEquals(controls, options.getCastMediaOptions().getNotificationOptions().getTargetActivityClassName());
    }

    @Test
    public void connectViewShowsTheVideoAndDeviceOpensTheControlsAndEndsTheSession() throws Exception {
        String title = cast("/api/meta/o/democlip");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CastConnectView view = new CastConnectView(activity);
        view.setCastContext(castContext);
        // With no title source given, the view shows the title of the media loaded in the session.
        view.updateState(true, "democlip-info", null);
        assertEquals(title, ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Now playing on Living room", ((TextView) view.findViewById(R.id.deviceInfo)).getText().toString());

        // The shadow activity records the intent that the tap starts, which getNextStartedActivity
        // reads back.
        view.findViewById(R.id.deviceInfo).performClick();
        assertEquals(CustomExpandedControlsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.btn_disconnect).performClick();
        assertNull(castContext.getSessionManager().getCurrentCastSession());
        assertFalse(receiver.isAppRunning());
    }

    @Test
    public void connectViewFollowsOnlyTheLatestTitle() {
        CastConnectView view = new CastConnectView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setCastContext(castContext);
        MutableLiveData<String> first = new MutableLiveData<>("First");
        view.updateState(true, "democlip-info", first);
        // Passing the same source twice, then another, checks that the view drops every earlier
        // observer and follows only the latest source.
        view.updateState(true, "democlip-info", first);
        MutableLiveData<String> second = new MutableLiveData<>("Second");
        view.updateState(true, "democlip-info", second);
        assertFalse(first.hasObservers());
        assertEquals("Second", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void volumeBeforeTheCastContextOpensNothing() throws Exception {
        cast("/api/meta/o/democlip");
        CustomExpandedControlsActivity screen =
                Robolectric.buildActivity(CustomExpandedControlsActivity.class).create().start().get();
        // onResume's cast context callback has not given the session manager yet
        screen.binding.volumeButton.performClick();
        // The tap must show no dialog and must not throw.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void expandedControlsSetTheSpeedSeekToChaptersAndMoveTheVolume() throws Exception {
        // This meta path carries speeds and chapters; the plain democlip meta has neither (see the
        // last test).
        String title = cast("/api/meta/o/democlip/player/cast-demo");
        CustomExpandedControlsActivity screen = openControls();
        assertEquals(title, screen.binding.titleText.getText().toString());
        assertEquals("Episode 1", screen.binding.subtitleText.getText().toString());

        ListView speeds = openSheet(screen, screen.binding.speedText);
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < speeds.getCount(); i++) labels.add(speeds.getItemAtPosition(i).toString());
        // Whole speeds drop the decimal in OptionsBottomSheet.label, so 1.0 shows as "1x" while
        // 1.5 stays "1.5x".
        assertEquals(List.of("0.5x", "1x", "1.5x", "2x"), labels);
        // Position 2 is 1.5x; both the receiver's rate and the button's text must follow.
        speeds.performItemClick(null, 2, 2);
        idle();
        assertEquals(1.5, receiver.getPlaybackRate(), 0);
        assertEquals("1.5x", screen.binding.speedText.getText().toString());

        ListView chapters = openSheet(screen, screen.binding.chaptersButton);
        // Picking the chapter at position 1 must seek the receiver to 2.0 s, that chapter's start
        // in this meta.
        chapters.performItemClick(null, 1, 1);
        idle();
        assertEquals(2.0, receiver.getCurrentTime(), 0);

        screen.binding.volumeButton.performClick();
        idle();
        SeekBar volume = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seek_bar_volume);
        // The bar starts at 50; setting it to 80 must set the receiver's volume to 0.8, so the
        // bar's 0 to 100 maps to 0.0 to 1.0.
        assertEquals(50, volume.getProgress());
        volume.setProgress(80);
        assertEquals(0.8, receiver.getVolume(), 1e-9);
    }

    @Test
    public void captionSearchFindsTheCuesWithAWordOrSaysNoCaptionIsSelected() throws Exception {
        cast("/api/meta/o/democlip");
        CustomExpandedControlsActivity screen = openControls();
        screen.binding.captionSearchButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView results = dialog.findViewById(R.id.rv_search_result);
        ((SearchView) dialog.findViewById(R.id.et_search)).setQuery("DEMO", false);
        // The results reach the adapter only after background work; this polls up to 500 times,
        // sleeping 10 ms and idling the looper each time.
        for (int i = 0; i < 500 && results.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        // The capital "DEMO" matches the lower-case "demo" in the cues, so the search ignores
        // case.
        assertEquals(2, results.getAdapter().getItemCount());
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt would
        // return null without these calls.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 1000);
        TextView second = (TextView) results.getChildAt(1);
        // A row shows the cue's start as mm:ss, two spaces, then the cue's text.
        assertEquals("00:03  Thank you for watching the demo.", second.getText().toString());
        second.performClick();
        idle();
        assertEquals(3.0, receiver.getCurrentTime(), 0);

        AppCompatTextView error = dialog.findViewById(R.id.tv_error_msg);
        // A null caption track must make the listener show the caption-not-selected message in the
        // dialog's error view.
        new CaptionSearcher().search(null, "demo",
                new SearchResultListener(error, (CaptionSearchAdapter) results.getAdapter(), screen));
        assertEquals(screen.getString(R.string.vdo_caption_not_selected), error.getText().toString());
    }

    @Test
    public void withoutSpeedsOrChaptersTheirButtonsAreHidden() throws Exception {
        cast("/api/meta/o/democlip");
        CustomExpandedControlsActivity screen = openControls();
        // With no speeds or chapters in the meta, both buttons are GONE rather than opening empty
        // sheets.
        assertEquals(View.GONE, screen.binding.speedText.getVisibility());
        assertEquals(View.GONE, screen.binding.chaptersButton.getVisibility());
    }
}
