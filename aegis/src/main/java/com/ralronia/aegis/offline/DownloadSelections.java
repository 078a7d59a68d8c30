package com.ralronia.aegis.offline;

/**
 * The tracks chosen for a download, out of a video's download options.
 */
public class DownloadSelections {

    public final DownloadOptions downloadOptions;

    /** indices into {@code downloadOptions.availableTracks} */
    public final int[] selectedTrackIndices;

    public DownloadSelections(DownloadOptions downloadOptions, int[] selectedTrackIndices) {
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices;
    }
}
