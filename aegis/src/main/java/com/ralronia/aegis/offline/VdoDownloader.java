package com.ralronia.aegis.offline;

/**
 * Downloader for offline videos
 */
final class VdoDownloader {

    /**
     * Callback for retrieving options for download.
     */
    public interface DownloadOptionsCallback {
        /**
         * called when DownloadOptions for specified otp have been fetched
         *
         * @param initParams initParams used to retrieve options
         * @param options generated options for the video
         */
        void onOptionsReceived(InitParams initParams, DownloadOptions options);
    }

    /**
     * holds the otp and local folder path used to initialise a download
     */
    public static class InitParams {
        /**
         * Both fields are final and set only in the constructor, so an InitParams never changes
         * once built and can be handed to callbacks as it is.
         */
        public final String otp;
        /**
         * The folder path is kept exactly as passed, with no separator added or normalisation
         * done.
         */
        public final String localPathToFolder;

        /**
         * Nothing is checked here: null or empty values are stored unchanged.
         */
        public InitParams(String otp, String localPathToFolder) {
            this.otp = otp;
            this.localPathToFolder = localPathToFolder;
        }
    }

    /** download event callback */
    public interface DownloadEventListener {
        /**
         * Invoked when download is started
         * @param options download options of the started download
         */
        void onDownloadStart(DownloadOptions options);

        /**
         * Invoked when download progress update occurs
         *
         * @param options download options object
         * @param progressPercent current progress
         */
        void onDownloadProgress(DownloadOptions options, int progressPercent);

        /**
         * Invoked when download is completed successfully
         *
         * @param options downloadable for which download has completed
         */
        void onDownloadComplete(DownloadOptions options);

        /**
         * Invoked when download is aborted due to an error.
         *
         * @param options the downloadable for which failure occurred
         * @param message reason for failure
         */
        void onDownloadError(DownloadOptions options, String message);
    }
}
