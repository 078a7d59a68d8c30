package com.ralronia.aegis.core.session;

// A sink for session events
interface SessionEventSink {
    /**
     * Delivers one named event with its string payload.
     */
    void sendEvent(String url, String json);

    void registerCallback(String url, String json, SessionHelper.SessionCallback callback);

    void close();
}
