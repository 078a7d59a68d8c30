/*
 * Lets a class implement SessionManagerListener while overriding only the session callbacks it
 * needs, since all nine callbacks have empty default bodies.
 */
package com.ralronia.aegis.core.cast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * A {@link SessionManagerListener} whose callbacks do nothing unless overridden.
 */
public interface SessionListenerAdapter<T extends Session> extends SessionManagerListener<T> {

    /**
     * T fixes the session type, so a listener registered for CastSession gets a CastSession in
     * each callback without a cast.
     */
    @Override
    default void onSessionStarting(T session) {
    }

    @Override
    default void onSessionStarted(T session, String sessionId) {
    }

    @Override
    default void onSessionStartFailed(T session, int error) {
    }

    @Override
    default void onSessionEnding(T session) {
    }

    @Override
    default void onSessionEnded(T session, int error) {
    }

    @Override
    default void onSessionResuming(T session, String sessionId) {
    }

    @Override
    default void onSessionResumed(T session, boolean wasSuspended) {
    }

    @Override
    default void onSessionResumeFailed(T session, int error) {
    }

    @Override
    default void onSessionSuspended(T session, int reason) {
    }
}
