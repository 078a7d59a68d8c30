package com.ralronia.aegis.core.drm;

/**
 * What is known about the failure behind a {@link PlaybackError}: the kind of exception, the HTTP
 * status (-1 when none), the URL that failed, and the message or stack trace, response headers
 * and body where there are any.
 */
public final class PlaybackErrorInfo {

    public final String exceptionType;
    public final int responseCode;
    public final String failingUrl;
    public final String message;
    public final String headers;
    public final String body;

    public PlaybackErrorInfo(String exceptionType, int responseCode, String failingUrl, String message) {
        this(exceptionType, responseCode, failingUrl, message, null, null);
    }

    public PlaybackErrorInfo(String exceptionType, int responseCode, String failingUrl, String stackTrace,
                             String headers, String body) {
        this.exceptionType = exceptionType;
        this.responseCode = responseCode;
        this.failingUrl = failingUrl;
        this.message = stackTrace;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public String toString() {
        return "{type: " + exceptionType + ", responseCode: " + responseCode + ", url: " + failingUrl
                + ", headers: " + headers + ", body: " + body + ", message: " + message + "}";
    }
}
