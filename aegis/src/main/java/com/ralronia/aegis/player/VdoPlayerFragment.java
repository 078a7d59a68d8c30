package com.ralronia.aegis.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralronia.aegis.core.drm.BasePlayback;
import com.ralronia.aegis.core.drm.DashPlayback;

/**
 * The fragment an app adds to show a video: it shows the video on a SurfaceView and holds the
 * {@link VdoPlayer} that plays it, from the creation of its view to the view's destruction.
 */
public class VdoPlayerFragment extends Fragment {

    private DashPlayback playback;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return new SurfaceView(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playback = new DashPlayback(requireContext(), BasePlayback.buildPlayer(requireContext()),
                (SurfaceView) view, null);
    }

    @Override
    public void onDestroyView() {
        if (playback != null) {
            playback.release();
            playback = null;
        }
        super.onDestroyView();
    }

    /**
     * The player of this fragment.
     *
     * @throws VdoPlayer.PlayerHostNotReadyException before the fragment's view is created or after
     *                                               it is destroyed
     */
    public VdoPlayer getPlayer() throws VdoPlayer.PlayerHostNotReadyException {
        if (playback == null) {
            throw new VdoPlayer.PlayerHostNotReadyException("the player is not ready: the fragment has no view");
        }
        return playback;
    }
}
