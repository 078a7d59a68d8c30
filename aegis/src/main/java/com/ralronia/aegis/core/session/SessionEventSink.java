package com.ralronia.aegis.core.session;

// A sink for session events
interface SessionEventSink {
    /**
     * Delivers one named event with its string payload.
     */
    void sendEvent(String event, String data);

    void registerCallback(String tag, String event, SessionHelper.SessionCallback callback);

    void close();
}
