package com.ralronia.aegis.cast.volume

import android.content.Context
import android.widget.SeekBar
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.ralronia.aegis.core.cast.CastVolumizer
import com.ralronia.aegis.core.cast.LocalVolumizer
import com.ralronia.aegis.core.cast.SessionListenerAdapter
import com.ralronia.aegis.core.cast.Volumizer

/**
 * A cast-aware media volume controller that works via a [SeekBar].
 *
 * Syncs with cast on/off, remote volume change and user slide action.
 * Shows current volume on start and updates volume as seekBar is slid.
 * Register it as a lifecycle observer: [onStart] and [onStop] register/unregister state/remote change listeners.
 */
public class SeekBarCastAwareVolumizer(
    private val context: Context,
    private val castSessionManager: SessionManager,
    private val seekBar: SeekBar
) : SessionListenerAdapter<CastSession>, SeekBar.OnSeekBarChangeListener, Volumizer.VolumeListener,
    DefaultLifecycleObserver {

    init {
        // seekbar progress is not saved/restored with the instance state
        seekBar.isSaveEnabled = false
    }

    // point to local/cast volumizer depending on current state
    private var volumizer: Volumizer = castSessionManager.currentCastSession?.let {
        CastVolumizer(it, this)
    } ?: LocalVolumizer(context, this)

    /**
     * The old volumizer is stopped before the new one starts, so only one volumizer reports to
     * this listener at a time.
     */
    private fun swapVolumizer(newVolumizer: Volumizer) {
        volumizer.stop()
        volumizer = newVolumizer
        volumizer.start()
    }

    /**
     * Listener is detached so the programmatic max/progress updates below do not reach
     * onProgressChanged and echo the reported volume back to the volumizer. Max is set before
     * progress because SeekBar clamps progress to max: with an old max of 10 and a report of
     * 15/25, setting progress first would leave it at 10.
     */
    private fun applyProgress(curValue: Int, maxValue: Int) {
        // 1. disable listener (no callbacks during the following)
        seekBar.setOnSeekBarChangeListener(null)
        // 2a. sync max progress
        seekBar.max = maxValue
        // 2b. sync current progress
        seekBar.progress = curValue
        // 3. restore listener
        seekBar.setOnSeekBarChangeListener(this)
    }

    // LifecycleObserver

    /**
     * @see DefaultLifecycleObserver.onStart
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        volumizer.start()
        seekBar.setOnSeekBarChangeListener(this)
        castSessionManager.addSessionManagerListener(this, CastSession::class.java)
    }

    /**
     * @see DefaultLifecycleObserver.onStop
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        volumizer.stop()
        seekBar.setOnSeekBarChangeListener(null)
        castSessionManager.removeSessionManagerListener(this, CastSession::class.java)
    }

    // SessionCallbacks

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        swapVolumizer(CastVolumizer(session, this@SeekBarCastAwareVolumizer))
    }

    override fun onSessionEnded(session: CastSession, error: Int) {
        // Falls back to local volume for any session end, whatever the error code.
        swapVolumizer(LocalVolumizer(context, this))
    }

    // VolumeListener

    override fun onVolumeChanged(currentValue: Int, maxValue: Int) {
        applyProgress(curValue = currentValue, maxValue = maxValue)
    }

    // OnSeekBarChangeListener

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress stays within 0..max, where max comes from the active volumizer's last report.
        volumizer.setVolume(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit

}
