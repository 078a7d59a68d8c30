/*
 * A seek bar that forwards its own drag, key and focus events to one SeekListener and draws a
 * marker at each chapter start over the track. It registers itself as the platform change listener
 * in every constructor, then relays each callback to whatever SeekListener is set, if any.
 * setChapters stores the chapters and duration, loads the marker drawable and requests a redraw.
 * dispatchDraw then places the markers by scaling each chapter start time across the padded track
 * width.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.model.Chapter;

import java.util.List;

public class CustomAppCompatSeekbar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    private long durationSeconds;
    /**
     * Start times are strings parsed as whole seconds and scaled against durationSeconds.
     */
    private List<Chapter> chapters;
    private SeekListener listener;
    private Drawable chapterMarker;

    public CustomAppCompatSeekbar(@NonNull Context context) {
        super(context);
        // Because the bar listens to itself, outside code receives seek events through
        // setSeekBarChangeListener.
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(listener != null) {
            listener.onSeekProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if(listener != null) {
            // Reports the progress at the moment tracking begins, not a target value.
            listener.onSeekStarted(this, this.getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(listener != null) {
            listener.onSeekStopped(this, this.getProgress());
        }
    }

    public void setSeekBarChangeListener(SeekListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(!focused && (listener != null)) {
            listener.onFocusLost();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // confirming keys end the seek, any other key starts one
                onStopTrackingTouch(this);
                break;
            }
            default: onStartTrackingTouch(this); break;
        }

        // The listener hears about the key before super moves the progress, so the reported
        // progress is the value before this key's step.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if(chapters != null && !chapters.isEmpty()) {
            drawChapterMarkers(canvas);
        }
    }

    public void setChapters(List<Chapter> chapters, long durationMillis) {
        this.chapters = chapters;
        // Integer division truncates, so 90500 ms becomes 90 seconds.
        this.durationSeconds = durationMillis / 1000;
        this.chapterMarker = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chapter_marker, getContext().getTheme());
        invalidate();
    }

    void drawChapterMarkers(Canvas canvas) {
        if(chapters == null) {
            return;
        }

        int nChapters = chapters.size();
        // With a single chapter, no marker is drawn at all.
        if(nChapters <= 1) {
            return;
        }

        int markerWidth = chapterMarker.getIntrinsicWidth();
        int markerHeight = chapterMarker.getIntrinsicHeight();
        // getIntrinsicWidth gives -1 when the drawable has no intrinsic size, so the fallback is a
        // 2-pixel box. Bounds are centred on the origin so that each translate positions the
        // marker's centre.
        int offsetX = markerWidth >= 0 ? markerWidth / 2 : 1;
        int offsetY = markerHeight >= 0 ? markerHeight / 2 : 1;
        chapterMarker.setBounds(-offsetX, -offsetY, offsetX, offsetY);

        // first marker
        float paddedWidth = getWidth() - getPaddingStart() - getPaddingEnd();
        // With 1000 px of padded width, 100 seconds and a first start of 20, the first marker
        // centre sits at the start padding plus 200 px.
        float start = getPaddingStart() + Long.parseLong(chapters.get(0).getStartTime()) * paddedWidth / durationSeconds;
        int restoreTo = canvas.save();
        canvas.translate(start, getHeight() / 2f);
        // Each pass draws at the current chapter, then moves by the gap to the next chapter. The
        // draw after the loop covers the last chapter, so nChapters markers are drawn.
        for(int i = 1; i < nChapters; i++) {
            chapterMarker.draw(canvas);
            canvas.translate(paddedWidth * (Long.parseLong(chapters.get(i).getStartTime()) - Long.parseLong(chapters.get(i-1).getStartTime())) / durationSeconds, 0);
        }
        chapterMarker.draw(canvas);
        // Undoes the accumulated translations so later drawing is not shifted.
        canvas.restoreToCount(restoreTo);
    }

    interface SeekListener {
        void onSeekStarted(CustomAppCompatSeekbar seekBar, int progress);
        void onSeekStopped(CustomAppCompatSeekbar seekBar, int progress);
        void onSeekProgressChanged(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser);
        void onFocusLost();
    }
}
