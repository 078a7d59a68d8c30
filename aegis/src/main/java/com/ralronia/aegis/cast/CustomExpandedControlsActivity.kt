/*
 * Runs the Cast expanded controller screen: it reads the receiver's current media custom data,
 * parses its "meta" string into player options and captions, and uses those to decide which
 * controls are shown and bound to the media controller. All parsing and binding happen once in
 * onCreate. The chapter and speed controls open a bottom sheet, and the selection comes back
 * through sheetListener, which seeks or changes the rate on the remote media client. Caption
 * search opens a dialog that searches the first subtitle track and seeks to the chosen cue. The
 * volume dialog and the connection label depend on the session manager that onResume fills in
 * asynchronously.
 */
package com.ralronia.aegis.cast

import android.app.AlertDialog
import android.graphics.Insets
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.ralronia.aegis.R
import com.ralronia.aegis.cast.volume.SeekBarCastAwareVolumizer
import com.ralronia.aegis.core.databinding.CastExpandedControlsBinding
import com.ralronia.aegis.core.model.Chapter
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.core.meta.MetaParser
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.core.ui.CaptionSearchAdapter
import com.ralronia.aegis.core.ui.OptionSelectionListener
import com.ralronia.aegis.core.util.CaptionSearcher
import com.ralronia.aegis.core.util.PlaybackSpeedUtils
import com.ralronia.aegis.ui.view.OptionsBottomSheet
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment
import android.view.Menu
import java.util.ArrayList
import org.json.JSONObject

/**
 * Our Cast expanded controller activity.
 */
class CustomExpandedControlsActivity : ExpandedControllerActivity() {
    /**
     * Stays null when the metadata cannot be parsed. Every check below compares with "== false",
     * so a null config leaves each control shown and bound, except chapters and speed, which need
     * the config's options.
     */
    private var config: PlayerOption? = null

    // Parsed metadata
    private var metadata: MetaParser? = null

    /**
     * Set at the start of onCreate; every listener and dialog below reads views through it, so
     * none of them may run before onCreate.
     */
    lateinit var binding: CastExpandedControlsBinding

    /**
     * Filled once in onCreate from the metadata captions. Caption search only ever reads the first
     * entry.
     */
    var subtitleTracks: List<Caption>? = null
        private set
    /**
     * Assigned only once CastContext resolves in onResume. The volume button does nothing before
     * that.
     */
    private lateinit var castSessionManager: SessionManager

    /**
     * Parallel to playbackSpeeds: buildPlaybackSpeeds fills both lists in step, so the label at
     * position i describes the speed at position i.
     */
    private var speedLabels: MutableList<String>? = null
    private var playbackSpeeds: MutableList<Float>? = null

    /**
     * Starts at 1 but is recomputed at the end of onCreate as the position of 1.0 in
     * playbackSpeeds, or null when there are no speeds. It is handed to the speed sheet as a
     * string.
     */
    private var speedIndex: Int? = 1

    /**
     * Shared by both bottom sheets. The sheet type passed to newInstance picks the branch: 2 for
     * chapters (seek) and 1 for speed (rate change). Nothing happens while there is no remote
     * media client.
     */
    private val sheetListener: OptionSelectionListener = object : OptionSelectionListener {
        override fun onOptionSelected(option: Any?, index: Int, sheetType: Int?) {
            if (uiMediaController.remoteMediaClient == null) {
                return
            }
            if (sheetType == 2 && option is Chapter) {
                try {
                    // The chapter start is truncated to a whole number and then scaled by 1000 to
                    // give milliseconds, so a start of 90.7 seeks to 90000.
                    val mediaSeekOptions = MediaSeekOptions.Builder()
                        .setPosition(option.startTime.toInt() * 1000L)
                        .build()
                    uiMediaController.remoteMediaClient!!.seek(mediaSeekOptions)
                } catch (e1: Exception) {
                }
            }
            if (sheetType == 1 && option is Float) {
                try {
                    // The selected Float is looked up again in playbackSpeeds, so the stored index
                    // and the label follow the value that was picked.
                    speedIndex = if (playbackSpeeds != null) PlaybackSpeedUtils.indexOf(
                        playbackSpeeds!!.toFloatArray(),
                        option
                    ) else null

                    binding.speedText.text = "" + if (speedLabels != null) speedLabels!![speedIndex!!] else null

                    // Set playback speed
                    if (playbackSpeeds != null) {
                        // The rate is read through the sheet's own index rather than speedIndex.
                        // The two agree because the speed sheet is built from playbackSpeeds in
                        // the same order.
                        val speed = playbackSpeeds!![index]
                        uiMediaController.remoteMediaClient!!.setPlaybackRate(speed.toDouble())
                    }
                } catch (e1: Exception) {
                }
            }
        }
    }

    /**
     * Returns the full window size in pixels. It is used only as the size hint for the background
     * thumbnail.
     */
    private fun currentWindowSize(windowManager: WindowManager): Point {
        val size: Point
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsets = windowManager.currentWindowMetrics.windowInsets

            var insets: Insets = windowInsets.getInsets(
                WindowInsets.Type.navigationBars()
            )

            val cutout: DisplayCutout? = windowInsets.displayCutout
            if (cutout != null) {
                insets = Insets.max(
                    insets,
                    Insets.of(
                        cutout.safeInsetLeft,
                        cutout.safeInsetTop,
                        cutout.safeInsetRight,
                        cutout.safeInsetBottom
                    )
                )
            }

            size = Point(
                windowManager.currentWindowMetrics.bounds.width(),
                windowManager.currentWindowMetrics.bounds.height()
            )
        } else {
            // Before API 30 the size comes from the default display's metrics instead of the
            // current window bounds.
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            size = Point().apply {
                x = displayMetrics.widthPixels
                y = displayMetrics.heightPixels
            }
        }
        return size
    }

    /**
     * Converts raw playback speed options to floats and user friendly labels.
     *
     *
     * @param values the options to process
     * @return a List of floats signifying the playback speeds; the labels are kept in speedLabels
     */
    private fun buildPlaybackSpeeds(values: Array<Double>?): MutableList<Float>? {
        // Null or empty input leaves both lists as they were. On the first call they are null; the
        // speed control is hidden then.
        if (values == null || values.isEmpty()) {
            return playbackSpeeds
        }

        // Fresh lists replace any previous ones, so calling this again does not append duplicates.
        playbackSpeeds = ArrayList()
        speedLabels = ArrayList()
        for (speed in values) {
            playbackSpeeds?.add(speed.toFloat())
            // Checks the first decimal digit to choose the label: 1.5 gives 15 mod 10 = 5, so the
            // label is "1.5x"; 2.0 gives 20 mod 10 = 0, so the label is "2x".
            if ((speed * 10).toInt().mod(10) != 0) {
                speedLabels?.add(String.format("%sx", speed.toFloat()))
            } else {
                speedLabels?.add(String.format("%sx", speed.toInt()))
            }
        }
        return playbackSpeeds
    }

    /**
     * Creates and expands the search dialog for caption search
     *
     */
    private fun showCaptionSearchDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this@CustomExpandedControlsActivity)
        val dialogView: View =
            layoutInflater.inflate(R.layout.vdo_caption_search_dialog_view, null, false)

        val searchView = dialogView.findViewById<SearchView>(R.id.et_search)
        val searchResultsView = dialogView.findViewById<RecyclerView>(R.id.rv_search_result)
        val errorMessage = dialogView.findViewById<AppCompatTextView>(R.id.tv_error_msg)

        alertDialogBuilder.setView(dialogView)
        val searchOnCaptionDialog = alertDialogBuilder.create()
        // Asks for the soft keyboard to be shown when the dialog's window gets focus, so the user
        // can type a query at once.
        searchOnCaptionDialog.window?.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // Tapping a cue seeks the receiver to the cue's start time and closes the dialog. A null
        // cue is ignored.
        val searchResultsAdapter = CaptionSearchAdapter(this) { subtitleCue ->
            if (subtitleCue != null) {
                val seekOptions = MediaSeekOptions.Builder().setPosition(subtitleCue.startTime)
                    .build()
                uiMediaController.remoteMediaClient!!.seek(seekOptions)
                searchOnCaptionDialog.dismiss()
            }
        }

        searchResultsView.adapter = searchResultsAdapter
        searchResultsView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting is left to default handling, because the search already runs on every
                // text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each change starts a new search with a new CaptionSearcher on the first track.
                // Index 0 exists because the search button is hidden when subtitleTracks is empty.
                if (newText.isNotEmpty()) {
                    CaptionSearcher()
                        .search(
                            subtitleTracks?.get(
                                0
                            ), newText,
                            SearchResultListener(
                                errorMessage,
                                searchResultsAdapter,
                                this@CustomExpandedControlsActivity
                            )
                        )
                } else {
                    // An emptied query clears the old results and hides any error message left
                    // from an earlier search.
                    searchResultsAdapter.clear()
                    errorMessage.visibility = View.GONE
                }
                return true
            }
        })

        // The layout direction is applied once the dialog is shown, so the dialog and the search
        // field follow the locale, for example right-to-left.
        searchOnCaptionDialog.setOnShowListener {
            searchOnCaptionDialog.window!!.decorView.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
            searchView.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
        }

        searchOnCaptionDialog.show()
    }

    /**
     * Creates and expands dialog for player volume level
     *
     */
    private fun showVolumeDialog() {
        if (!::castSessionManager.isInitialized) return
        val builder = AlertDialog.Builder(this@CustomExpandedControlsActivity)
        val dialogView = layoutInflater.inflate(R.layout.vdo_cast_volume, null)
        val volumeSeekBar: SeekBar = dialogView.findViewById<SeekBar>(R.id.seek_bar_volume)

        builder.setView(dialogView)

        // The volumizer follows the activity lifecycle while the dialog is open; closing the dialog
        // stops it and removes it.
        val seekbarCastAwareVolumizer =
            SeekBarCastAwareVolumizer(this, castSessionManager, volumeSeekBar)

        // A newly added lifecycle observer is brought up to the activity's current state, so the
        // volumizer starts tracking at once while the activity is resumed.
        lifecycle.addObserver(seekbarCastAwareVolumizer)

        builder.apply {
            create()
            setCancelable(true)
            setOnDismissListener {
                // Removing an observer dispatches no further events. So if the activity is still
                // started, onStop is called by hand to let the volumizer stop.
                lifecycle.removeObserver(seekbarCastAwareVolumizer)
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    seekbarCastAwareVolumizer.onStop(this@CustomExpandedControlsActivity)
                }
            }
            show()
        }
    }

    /**
     * Clears the label when there is no session, no device or an empty device name. Otherwise it
     * shows the connect_with text followed by the device name.
     */
    private fun showConnectedDevice(castSession: CastSession?) {
        val castDevice = castSession?.castDevice
        if ((castSession == null) || (castDevice == null) || TextUtils.isEmpty(castDevice.friendlyName)) {
            binding.connectionStatusText.text = ""
        } else {
            binding.connectionStatusText.text = "${getString(R.string.connect_with)}${castDevice.friendlyName}"
            uiMediaController.onPreloadStatusUpdated()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must exist before any view is bound or any listener is registered below.
        binding = CastExpandedControlsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Parse metadata json
        val customData: JSONObject? = uiMediaController.remoteMediaClient?.mediaInfo?.customData
        // finish() only schedules the close. The rest of onCreate still runs with metadata null,
        // and so with config null.
        try {
            val rawMeta = customData?.getString("meta")
            metadata = MetaParser(rawMeta)
        } catch (ex: Exception) {
            // something is wrong with the metadata, nothing to do
            finish()
        }

        // Prepare configuration
        config = metadata?.getPlayerOption(null, null)

        // Extract subtitle tracks from metadata
        val subtitleTracks: MutableList<Caption> = ArrayList()
        // The property points to the same list object that loadCaptions fills next, so it holds
        // the parsed captions as well.
        this.subtitleTracks = subtitleTracks
        metadata?.loadCaptions(subtitleTracks)

        // Video title
        uiMediaController.bindTextViewToMetadataOfCurrentItem(
            binding.titleText,
            MediaMetadata.KEY_TITLE
        )
        // Video description
        uiMediaController.bindTextViewToMetadataOfCurrentItem(
            binding.subtitleText,
            MediaMetadata.KEY_SUBTITLE
        )

        // Video thumbnail
        val windowManager: WindowManager = getSystemService(
            WindowManager::class.java
        )
        val size: Point = currentWindowSize(windowManager)

        // Asks for the expanded controller background image at window size, with logo_thumb as the
        // fallback drawable.
        uiMediaController.bindImageViewToImageOfCurrentItem(
            binding.thumbnailImage,
            ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, size.x, size.y),
            R.drawable.logo_thumb
        )

        // Hooking up volume button
        binding.volumeButton.setOnClickListener { this.showVolumeDialog() }

        // Hook up toolbar icons

        // Seekbar
        if (config?.isSeekBarEnabled() == false) {
            // INVISIBLE keeps the control's space in the layout, unlike the GONE used for
            // chapters, captions and speed.
            binding.seekBar.visibility = View.INVISIBLE
        } else {
            // The seek bar is refreshed from the stream position every 1000 ms.
            uiMediaController.bindSeekBar(binding.seekBar, 1000L)
        }

        // Elapsed time
        if (config?.isTimeEnabled() == false) {
            binding.durationText.visibility = View.INVISIBLE
            binding.positionText.visibility = View.INVISIBLE
        } else {
            uiMediaController.bindTextViewToStreamPosition(binding.positionText, true)
            // Total time
            uiMediaController.bindTextViewToStreamDuration(binding.durationText)
        }

        // Forward button
        if (config?.isForwardEnabled() == false) {
            binding.forwardButton.visibility = View.INVISIBLE
        } else {
            // The button is bound only when the config has a seek interval. With a null config it
            // stays visible but unbound, and the rewind button below behaves the same way.
            config?.seekInterval()?.let { uiMediaController.bindViewToForward(binding.forwardButton, it.toLong()) }
        }

        // Rewind button
        if (config?.isRewindEnabled() == false) {
            binding.rewindButton.visibility = View.INVISIBLE
        } else {
            config?.seekInterval()?.let { uiMediaController.bindViewToRewind(binding.rewindButton, it.toLong()) }
        }

        // Play/Pause toggler button
        if (config?.isPlayPauseEnabled() == false) {
            binding.playPauseButton.visibility = View.INVISIBLE
        } else {
            val playDrawable =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_play
                )
            val pauseDrawable =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_pause
                )
            val stopDrawable =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_pause
                )
            // Both the pause state and the stop state use the pause icon, and no loading indicator
            // view is passed.
            uiMediaController.bindImageViewToPlayPauseToggle(
                binding.playPauseButton,
                playDrawable!!,
                pauseDrawable!!,
                stopDrawable!!,
                null,
                false
            )
        }

        // Chapters button
        if (config?.isChaptersEnabled() == false || config?.chapters().isNullOrEmpty()
        ) {
            // A null config makes chapters() null, so this control is hidden in that case.
            binding.chaptersButton.visibility = View.GONE
        } else {
            binding.chaptersButton.setOnClickListener(View.OnClickListener {
                val sheet: OptionsBottomSheet =
                    OptionsBottomSheet.newInstance(
                        2,
                        "",
                        ArrayList<Any>(config?.chapters()!!)
                    )
                sheet.setOptionSelectionListener(sheetListener)
                sheet.show(supportFragmentManager, VdoPlayerUIFragment::class.java.name)
            })
        }

        // Caption search button
        if ((config?.isCaptionsEnabled() == false) || subtitleTracks.isEmpty()) {
            binding.captionSearchButton.visibility = View.GONE
        } else {
            binding.captionSearchButton.setOnClickListener(View.OnClickListener { this.showCaptionSearchDialog() })
        }

        // Closed caption button
        if ((config?.isCaptionsEnabled() == false) || subtitleTracks.isEmpty()) {
            binding.closedCaptionButton.visibility = View.GONE
        } else {
            uiMediaController.bindViewToClosedCaption(binding.closedCaptionButton)
        }

        // Playback speed toggler
        if (config?.isSpeedControlEnabled() == false || config?.playbackSpeedOptions().isNullOrEmpty()) {
            binding.speedText.visibility = View.GONE
        } else {
            binding.speedText.setOnClickListener {
                // Type 1 sends the selection to the speed branch of sheetListener. playbackSpeeds
                // is read only when the label is tapped, by which time the lines below have filled
                // it.
                val sheet: OptionsBottomSheet = OptionsBottomSheet.newInstance(
                    1,
                    speedIndex.toString(), ArrayList<Any>(playbackSpeeds?.toMutableList()!!)
                )
                sheet.setOptionSelectionListener(sheetListener)
                sheet.show(supportFragmentManager, VdoPlayerUIFragment::class.java.name)
            }
        }
        // This runs after the click listener is set but before any tap can happen, so the listener
        // always sees the built list.
        playbackSpeeds = buildPlaybackSpeeds(
            config?.playbackSpeedOptions()
        )
        speedIndex =
            if (playbackSpeeds != null) PlaybackSpeedUtils.indexOf(
                playbackSpeeds!!.toFloatArray(),
                1.0f
            ) else null

        // The receiver is reset to normal speed so it matches speedIndex, which was just pointed
        // at 1.0.
        uiMediaController.remoteMediaClient?.setPlaybackRate(1.0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Places the Cast route button in the media_route_menu_item entry of the menu.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    /**
     * Runs on every resume. The shared CastContext resolves on the main executor, and then the
     * session manager is stored and the connection label is refreshed.
     */
    override fun onResume() {
        super.onResume()
        CastContext.getSharedInstance(this, ContextCompat.getMainExecutor(this))
            .addOnSuccessListener { castContext ->
                castSessionManager = castContext.sessionManager
                val castSession: CastSession? = castContext.sessionManager?.currentCastSession

                showConnectedDevice(castSession)
            }
    }
}
