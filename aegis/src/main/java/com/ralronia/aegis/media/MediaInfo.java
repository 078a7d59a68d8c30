package com.ralronia.aegis.media;

/**
 * What is being played or downloaded.
 */
public final class MediaInfo {

    public static final int TYPE_ONLINE = 1;
    public static final int TYPE_OFFLINE = 2;

    /** {@link #TYPE_ONLINE} or {@link #TYPE_OFFLINE} */
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    /** the URL of the video's poster */
    public final String thumbnail;

    public MediaInfo(int type, String mediaId, String title, String description, String thumbnail) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.thumbnail = thumbnail;
    }
}
