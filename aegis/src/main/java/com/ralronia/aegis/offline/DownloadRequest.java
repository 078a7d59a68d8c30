package com.ralronia.aegis.offline;

/**
 * A request to download a video for offline playback; the download session reports on it.
 */
public class DownloadRequest {

    /** What of the video is to be downloaded. */
    public final DownloadSelections downloadSelections;

    public DownloadRequest(DownloadSelections downloadSelections) {
        this.downloadSelections = downloadSelections;
    }
}
