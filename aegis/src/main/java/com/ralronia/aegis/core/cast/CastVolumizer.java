package com.ralronia.aegis.core.cast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.core.utils.CoreUtils;

import java.io.IOException;

/**
 * The volume of the cast device of a session. The device's volume is a level from 0 to 1; it is
 * reported in steps of 1 out of {@link #MAX_VOLUME}.
 */
public class CastVolumizer implements Volumizer {

    private static final int MAX_VOLUME = 100;

    private final CastSession castSession;

    private final VolumeListener listener;

    private final Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            report();
        }
    };

    public CastVolumizer(CastSession castSession, VolumeListener listener) {
        this.castSession = castSession;
        this.listener = listener;
    }

    @Override
    public void start() {
        castSession.addCastListener(castListener);
        report();
    }

    @Override
    public void stop() {
        castSession.removeCastListener(castListener);
    }

    @Override
    public void setVolume(int value) {
        try {
            castSession.setVolume((double) value / MAX_VOLUME);
        } catch (IOException e) {
            CoreUtils.logError("CastVolumizer", "setVolume failed: " + e);
        }
    }

    private void report() {
        listener.onVolumeChanged((int) Math.round(castSession.getVolume() * MAX_VOLUME), MAX_VOLUME);
    }
}
