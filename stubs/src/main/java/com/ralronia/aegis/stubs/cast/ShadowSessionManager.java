/*
 * STAND-IN: the session manager of the Cast framework, whose sessions Google Play services keeps
 * (see ShadowCastContext). It keeps the current session and tells the listeners, on the calling
 * (main) thread, as the framework does.
 */
package com.ralronia.aegis.stubs.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(SessionManager.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class ShadowSessionManager {

    private final Map<SessionManagerListener, Class<?>> listeners = new LinkedHashMap<>();

    private Session currentSession;

    // Both arguments are ignored and no Play services session service is reached, so sessions
    // begin only when a test calls start.
    @Implementation
    protected void __constructor__(com.google.android.gms.cast.framework.zzay sessionManagerService,
            android.content.Context context) {
    }

    @Implementation
    protected Session getCurrentSession() {
        return currentSession;
    }

    @Implementation
    protected CastSession getCurrentCastSession() {
        return currentSession instanceof CastSession ? (CastSession) currentSession : null;
    }

    @Implementation
    protected void addSessionManagerListener(SessionManagerListener listener) {
        listeners.put(listener, Session.class);
    }

    @Implementation
    protected void addSessionManagerListener(SessionManagerListener listener, Class sessionClass) {
        listeners.put(listener, sessionClass);
    }

    @Implementation
    protected void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected void removeSessionManagerListener(SessionManagerListener listener, Class sessionClass) {
        listeners.remove(listener);
    }

    /** Ends the current session; with {@code stopCasting} the receiver's app stops too. */
    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
        Session session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener listener : listenersOf(session)) {
            listener.onSessionEnding(session);
        }
        ((ShadowSession) Shadow.extract(session)).end(stopCasting);
        currentSession = null;
        for (SessionManagerListener listener : listenersOf(session)) {
            listener.onSessionEnded(session, 0);
        }
    }

    /** Makes a connected session the current one, as picking a cast device does. */
    void start(Session session) {
        // No framework SessionManager method matches this one; tests call it where Play services
        // would start a session on picking a device.
        for (SessionManagerListener listener : listenersOf(session)) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        for (SessionManagerListener listener : listenersOf(session)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }

    private List<SessionManagerListener> listenersOf(Session session) {
        List<SessionManagerListener> out = new ArrayList<>();
        for (Map.Entry<SessionManagerListener, Class<?>> e : listeners.entrySet()) {
            if (e.getValue().isInstance(session)) {
                out.add(e.getKey());
            }
        }
        return out;
    }
}
