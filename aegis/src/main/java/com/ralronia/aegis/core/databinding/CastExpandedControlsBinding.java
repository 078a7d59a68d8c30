/*
 * Gives typed access to the views of the expanded-controls layout. inflate builds the view tree
 * without a parent. The private constructor then looks up each control once by id, so callers read
 * the public fields instead of calling findViewById again. getRoot returns that tree for the
 * caller to attach.
 */
package com.ralronia.aegis.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralronia.aegis.R;

/**
 * The views of layout {@code cast_expanded_controls}, written by hand in the shape of a view
 * binding (the build makes no view bindings).
 */
public final class CastExpandedControlsBinding {

    private final View rootView;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView connectionStatusText;

    public final ImageView thumbnailImage;

    public final View volumeButton;

    public final SeekBar seekBar;

    public final TextView positionText;

    public final TextView durationText;

    public final View forwardButton;

    public final View rewindButton;

    public final ImageView playPauseButton;

    public final View chaptersButton;

    public final View captionSearchButton;

    public final View closedCaptionButton;

    public final TextView speedText;

    /**
     * Each lookup searches the whole tree under rootView. An id that is absent from the layout
     * leaves its field null instead of throwing, so a layout change shows up only when that field
     * is used.
     */
    private CastExpandedControlsBinding(View rootView) {
        this.rootView = rootView;
        titleText = rootView.findViewById(R.id.title_text);
        subtitleText = rootView.findViewById(R.id.subtitle_text);
        connectionStatusText = rootView.findViewById(R.id.connection_status_text);
        thumbnailImage = rootView.findViewById(R.id.thumbnail_image);
        volumeButton = rootView.findViewById(R.id.volume_button);
        seekBar = rootView.findViewById(R.id.seek_bar);
        positionText = rootView.findViewById(R.id.position_text);
        durationText = rootView.findViewById(R.id.duration_text);
        forwardButton = rootView.findViewById(R.id.forward_button);
        rewindButton = rootView.findViewById(R.id.rewind_button);
        playPauseButton = rootView.findViewById(R.id.play_pause_button);
        chaptersButton = rootView.findViewById(R.id.chapters_button);
        captionSearchButton = rootView.findViewById(R.id.caption_search_button);
        closedCaptionButton = rootView.findViewById(R.id.closed_caption_button);
        speedText = rootView.findViewById(R.id.speed_text);
    }

    public static CastExpandedControlsBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the layout's own root view is returned, and
        // its layout_ attributes have no parent to resolve against.
        return new CastExpandedControlsBinding(inflater.inflate(R.layout.cast_expanded_controls, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
