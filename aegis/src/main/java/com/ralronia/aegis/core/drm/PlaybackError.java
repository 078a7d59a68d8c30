package com.ralronia.aegis.core.drm;

/**
 * A playback failure as the SDK reports it: its error code, the message for that code, what is
 * known of the failure, and whether loading the video again may succeed.
 */
public final class PlaybackError {

    public final int code;
    public final String message;
    public final PlaybackErrorInfo info;
    public final boolean shouldRetry;

    public PlaybackError(int code, String message, PlaybackErrorInfo info) {
        this(code, message, info, false);
    }

    public PlaybackError(int code, String message, PlaybackErrorInfo info, boolean shouldRetry) {
        this.code = code;
        this.message = message;
        this.info = info;
        this.shouldRetry = shouldRetry;
    }

    @Override
    public String toString() {
        return code + ": " + message + " " + info;
    }
}
