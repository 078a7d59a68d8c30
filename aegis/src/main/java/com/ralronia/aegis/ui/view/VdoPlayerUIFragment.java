package com.ralronia.aegis.ui.view;

import androidx.fragment.app.Fragment;

/**
 * The player's UI fragment. The cast screens show their option sheets under its class name.
 */
public class VdoPlayerUIFragment extends Fragment {
}
