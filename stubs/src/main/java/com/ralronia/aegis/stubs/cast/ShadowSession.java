/*
 * STAND-IN: the state of a Cast framework session, which Google Play services keeps (see
 * ShadowCastContext).
 */
package com.ralronia.aegis.stubs.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowSession {

    private String category;

    private String sessionId;

    boolean connected;

    @Implementation
    protected void __constructor__(Context context, String category, String sessionId) {
        this.category = category;
        this.sessionId = sessionId;
    }

    @Implementation
    protected String getCategory() {
        return category;
    }

    @Implementation
    protected String getSessionId() {
        return sessionId;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    /**
     * Always false in this stub, which has no connecting or disconnecting phase: a session is
     * either connected or not.
     */
    @Implementation
    protected boolean isConnecting() {
        return false;
    }

    @Implementation
    protected boolean isDisconnecting() {
        return false;
    }

    @Implementation
    protected boolean isDisconnected() {
        return !connected;
    }

    void end(boolean stopCasting) {
        connected = false;
    }
}
