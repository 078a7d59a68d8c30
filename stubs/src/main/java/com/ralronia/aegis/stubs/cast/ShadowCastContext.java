/*
 * STAND-IN (with ShadowSessionManager, ShadowSession, ShadowCastSession and StandInReceiver): the
 * part of the Cast framework (play-services-cast-framework 22.1.0) that runs inside Google Play
 * services, which these machines lack. The framework's own code reads the options provider from
 * the manifest and builds the CastOptions; this shadow only skips the loading of the Play services
 * module in CastContext's constructor, and keeps the options and a session manager instead.
 * Applied with @Config(shadows = {...}) in tests.
 */
package com.ralronia.aegis.stubs.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(CastContext.class)
public class ShadowCastContext {

    private CastOptions castOptions;

    private SessionManager sessionManager;

    @Implementation
    protected void __constructor__(Context context, CastOptions castOptions, List<?> additionalSessionProviders,
            com.google.android.gms.internal.cast.zzbf mediaRouter, com.google.android.gms.cast.internal.zzn castClient) {
        this.castOptions = castOptions;
        this.sessionManager = new SessionManager(null, context);
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return castOptions;
    }

    @Implementation
    protected int getCastState() {
        return sessionManager.getCurrentCastSession() != null ? CastState.CONNECTED : CastState.NOT_CONNECTED;
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
    }

    /** Drops the shared CastContext, which otherwise outlives a test (call it before each test). */
    public static void reset() {
        ReflectionHelpers.setStaticField(CastContext.class, "zzd", null);
    }
}
