/*
 * STAND-IN: a Cast framework session with a cast device, which Google Play services connects (see
 * ShadowCastContext). Its device is a StandInReceiver; its RemoteMediaClient is the framework's
 * own, attached to the receiver as CastSession attaches it to Play services' Cast client.
 */
package com.ralronia.aegis.stubs.cast;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CastSession.class)
public class ShadowCastSession extends ShadowSession {

    private StandInReceiver receiver;

    private RemoteMediaClient remoteMediaClient;

    @Implementation
    protected void __constructor__(Context context, String category, String sessionId, CastOptions options,
            com.google.android.gms.internal.cast.zzbf mediaRouter,
            com.google.android.gms.cast.framework.media.internal.zzu notificationManager) {
    }

    @Implementation
    protected CastDevice getCastDevice() {
        return receiver != null ? receiver.getDevice() : null;
    }

    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    @Implementation
    protected double getVolume() {
        return receiver.getVolume();
    }

    @Implementation
    protected void setVolume(double volume) {
        receiver.setVolume(volume);
    }

    @Implementation
    protected boolean isMute() {
        return receiver.isMute();
    }

    @Implementation
    protected void setMute(boolean mute) {
        receiver.setMute(mute);
    }

    @Implementation
    protected void addCastListener(Cast.Listener listener) {
        receiver.addListener(listener);
    }

    @Implementation
    protected void removeCastListener(Cast.Listener listener) {
        receiver.removeListener(listener);
    }

    /** Connects to the receiver and attaches a media client to its media channel. */
    void connect(StandInReceiver receiver) {
        this.receiver = receiver;
        connected = true;
        remoteMediaClient = new RemoteMediaClient(new com.google.android.gms.cast.internal.zzar(null));
        remoteMediaClient.zzs(receiver);
        // sets the client as the receiver's message callback and asks for the media status
        remoteMediaClient.zzq();
    }

    @Override
    void end(boolean stopCasting) {
        super.end(stopCasting);
        remoteMediaClient.zzs(null);
        if (stopCasting) {
            receiver.stopApp();
        }
    }
}
