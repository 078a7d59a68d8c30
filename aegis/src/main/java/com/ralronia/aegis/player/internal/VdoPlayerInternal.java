package com.ralronia.aegis.player.internal;

import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerFragment;

/**
 * Extension of main VideoPlayer interface with internal methods and callbacks.
 */
public interface VdoPlayerInternal extends VdoPlayer {

    void setOverlaysInfoListener(VdoPlayerFragment.OverlaysInfoListener listener);

    /**
     * Implementations report the outcome through the given listener.
     */
    void initialize(final OnInitializationListener listener,
                    VdoInitParams initParams,
                    int resumeTime,
                    boolean initRestore);

    /**
     * Release player resources.
     */
    void cleanUp();
}
