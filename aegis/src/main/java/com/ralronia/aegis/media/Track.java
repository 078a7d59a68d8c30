package com.ralronia.aegis.media;

/**
 * One audio or video rendition of a video, as the meta lists it.
 */
public final class Track {

    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;

    /** {@link #TYPE_AUDIO} or {@link #TYPE_VIDEO} */
    public final int type;
    /** in kbps */
    public final int bitrate;
    /** the language of an audio track; null when the meta gives none */
    public final String language;
    public final int width;
    public final int height;

    public Track(int type, int bitrate, String language, int width, int height) {
        this.type = type;
        this.bitrate = bitrate;
        this.language = language;
        this.width = width;
        this.height = height;
    }
}
