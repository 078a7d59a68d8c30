package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.Track;

/**
 * What can be downloaded of a video (its tracks), with what a download of it needs: the
 * credentials and the meta the options were made from. It holds no video or audio data.
 */
public final class DownloadOptions {

    public final String mediaId;
    /** the tracks that can be downloaded; a download names the ones it wants by index */
    public final Track[] availableTracks;
    public final String playbackInfo;
    /** the OTP or token the options were requested with */
    public final String token;
    /** null for the default player */
    public final String customPlayerId;
    public final String locale;
    /** the meta JSON */
    public final String meta;
    /** the app's notes on the download, reported with its analytics session; null for none */
    public String userNotes;

    public DownloadOptions(String mediaId, Track[] availableTracks, String playbackInfo, String token,
                           String customPlayerId, String locale, String meta) {
        this.mediaId = mediaId;
        this.availableTracks = availableTracks;
        this.playbackInfo = playbackInfo;
        this.token = token;
        this.customPlayerId = customPlayerId;
        this.locale = locale;
        this.meta = meta;
    }
}
