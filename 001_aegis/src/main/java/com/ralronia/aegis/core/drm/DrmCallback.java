package com.ralronia.aegis.core.drm;

/**
 * The DRM request failures that playback maps to its error codes (DashPlayback.toErrorPair).
 */
public final class DrmCallback {

    private DrmCallback() {
    }

    /** Which DRM request failed. */
    public enum DrmErrorType {
        /** The device provisioning request. */
        PROVISION,
        /** The licence (key) request. */
        KEY
    }

    /**
     * A failed provisioning or licence request. Its cause is the failure of the request; a
     * positive {@link #errorCode} with its {@link #errorMessage} is the code the licence server
     * answered with, and {@link #responseCode} its HTTP status (-1 when none came back).
     */
    public static final class DrmCallbackError extends Exception {

        public final DrmErrorType type;
        public final int errorCode;
        public final String errorMessage;
        public final int responseCode;

        public DrmCallbackError(DrmErrorType type, int errorCode, String errorMessage, int responseCode,
                                Throwable cause) {
            super(type + " request failed (" + responseCode + ")", cause);
            this.type = type;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.responseCode = responseCode;
        }
    }
}
