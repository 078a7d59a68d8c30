/*
 * Checks two behaviours of CustomAppCompatSeekbar: the x position of each chapter marker on a 1000
 * px track, and the listener calls that a D-pad right press followed by Enter produce. Marker
 * positions come from a Canvas subclass that sums every translate offset and records that sum each
 * time a bitmap is drawn.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.ralronia.aegis.core.model.Chapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomAppCompatSeekbarTest {

    @Test
    public void marksEachChapterAtItsStartAndPassesSeeksOn() {
        CustomAppCompatSeekbar bar = new CustomAppCompatSeekbar(RuntimeEnvironment.getApplication());
        // Zero padding makes the track the full 1000 px, so a marker's x is its start divided by
        // the duration, times 1000.
        bar.setPadding(0, 0, 0, 0);
        bar.layout(0, 0, 1000, 40);
        // Chapter starts are seconds given as strings; the duration, 100_500, is in milliseconds.
        bar.setChapters(List.of(new Chapter("Intro", "0"), new Chapter("Middle", "25"), new Chapter("End", "50")), 100_500);
        List<Float> markers = new ArrayList<>();
        bar.drawChapterMarkers(new Canvas() {
            // The left argument of drawBitmap is ignored, so this running sum is the only position
            // recorded.
            float x;

            @Override
            public void translate(float dx, float dy) {
                x += dx;
            }

            // the marker is a bitmap, which Robolectric's legacy graphics draw at its position
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                markers.add(x);
            }
        });
        // 100.5 s counts as 100 s: a chapter at 25 s sits at a quarter of the 1000 px track
        assertEquals(List.of(0f, 250f, 500f), markers);

        List<String> heard = new ArrayList<>();
        bar.setSeekBarChangeListener(new CustomAppCompatSeekbar.SeekListener() {
            public void onSeekStarted(CustomAppCompatSeekbar s, int progress) { heard.add("started " + progress); }
            public void onSeekStopped(CustomAppCompatSeekbar s, int progress) { heard.add("stopped " + progress); }
            public void onSeekProgressChanged(CustomAppCompatSeekbar s, int progress, boolean fromUser) {
                heard.add("moved " + progress + " " + fromUser);
            }
            public void onFocusLost() { heard.add("focus lost"); }
        });
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bar.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The list must match exactly, so any extra call, onFocusLost included, fails the test;
        // the right press moved progress from 0 to 1.
        assertEquals(List.of("started 0", "moved 1 true", "stopped 1"), heard);
    }
}
