package com.ralronia.aegis.media;

/**
 * Why a request failed: the SDK's error code, a message, and the HTTP status of the failing
 * response (-1 when no HTTP response came back).
 */
public final class ErrorDescription {

    public final int errorCode;
    public final String errorMessage;
    public final int httpStatusCode;

    public ErrorDescription(int errorCode, String errorMessage, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage + " (HTTP " + httpStatusCode + ")";
    }
}
