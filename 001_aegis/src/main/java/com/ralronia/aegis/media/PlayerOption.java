package com.ralronia.aegis.media;

import java.util.ArrayList;
import java.util.List;

/**
 * The options a player applies to one video: its captions and posters from the meta, and the
 * player settings of the meta with the app's overrides.
 */
public final class PlayerOption {

    /** One poster image of the video. */
    public static final class Poster {
        public final String url;

        public Poster(String url) {
            this.url = url;
        }
    }

    public String mediaId;
    public List<Caption> captions = new ArrayList<>();
    public List<Poster> posters = new ArrayList<>();
    /** play the sound only, without a picture */
    public boolean audioOnly;
    /** the preview images shown while seeking; empty when there are none */
    public String scrubbingPreviewUrl = "";
}
