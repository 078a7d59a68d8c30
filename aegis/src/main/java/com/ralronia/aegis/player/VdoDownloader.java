package com.ralronia.aegis.player;

/**
 * VdoDownloader
 * Parameters and listener interfaces for offline downloading.
 */
@Deprecated
final class VdoDownloader {

    /**
     * Reports whether setting up a download succeeded. Only the failure method carries a message.
     */
    public interface OnDownloadInitializationListener {
        /**
         * the download was successfully initialized
         */
        void onDownloadInitializationSuccess();

        /**
         * error while initializing download
         */
        void onDownloadInitializationFailure(String message);

    }

    /**
     * Every method takes the videoId, so one listener can tell several downloads apart.
     */
    public interface OnDownloadEventListener {

        void onDownloadStart(String videoId);

        /**
         * @param progress percentage
         */
        void onDownloadProgress(String videoId, int progress);

        void onDownloadError(String videoId, String message);

        void onDownloadComplete(String videoId);

    }

    /**
     * Holds caller-supplied values as given, with no checks. If a setter is never called, the
     * notification fields keep their defaults: 0 for the resource id and null for the texts.
     */
    public static class InitParams {

        protected String otp;
        protected String localPathToFolder;

        protected int notificationResId;
        protected String notificationTitle;
        protected String notificationText;

        /**
         * @param otp OTP/s for download
         * @param localPathToFolder absolute local path to folder in which files need to be downloaded
         */
        public InitParams(String otp, String localPathToFolder) {
            this.otp = otp;
            this.localPathToFolder = localPathToFolder;
        }

        /**
         * notification icon resource to be used.
         * @param resId resource id of a drawable
         */
        public void setNotificationResId(int resId) {
            this.notificationResId = resId;
        }

        /**
         * title to be displayed in download start notification
         * @param notificationTitle title
         */
        public void setNotificationContentTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
        }

        /**
         * text to be displayed in download start notification
         * @param notificationText text
         */
        public void setNotificationContentText(String notificationText) {
            this.notificationText = notificationText;
        }

    }

    /*
    * Callbacks from the download service to its bound controller.
    */
    protected interface ServiceCallbacksListener {

        /**
         * VdoIntentService sends downloadProgress as fragsDone * 100 / fragmentCount. It sends
         * downloadComplete only when no fragment failed.
         */
        void downloadStart(String videoId);

        /**
         * @param progress Download progress; range 0 to 100
         */
        void downloadProgress(String videoId, int progress);

        /**
         * cause is a short message, for example "Network error." or "Permission denied: session
         * expired.".
         */
        void downloadError(String videoId, String cause);

        void downloadComplete(String videoId);

    }

}
