/*
 * Relays caption search outcomes to the search dialog. Results go to the adapter and hide the
 * message view, while errors show the view with a message chosen by error type. The activity is
 * used only to read string resources.
 */
package com.ralronia.aegis.cast

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.ui.CaptionSearchAdapter
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

class SearchResultListener(
    view: AppCompatTextView,
    adapter: CaptionSearchAdapter,
    activity: CustomExpandedControlsActivity
) : SubtitleSearchListener {
    private var view: AppCompatTextView
    private var adapter: CaptionSearchAdapter
    private val activity: CustomExpandedControlsActivity

    init {
        this.view = view
        this.adapter = adapter
        this.activity = activity
    }

    /**
     * The results, including null, go to the adapter unchanged, so any earlier error text is
     * hidden each time a search succeeds.
     */
    override fun onResult(searchResults: List<SubtitleCue>?) {
        view.visibility = View.GONE
        adapter.setResults(searchResults)
    }

    override fun onError(error: SubtitleSearchListener.Error?) {
        view.visibility = View.VISIBLE
        when (error) {
            SubtitleSearchListener.Error.CAPTION_NOT_SELECTED -> view.text =
                activity.getString(
                    R.string.vdo_caption_not_selected
                )

            SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE -> view.text =
                activity.getString(
                    R.string.vdo_unable_to_parse_caption_file
                )

            SubtitleSearchListener.Error.INVALID_FILE_URL -> view.text =
                activity.getString(R.string.vdo_invalid_file_url)

            SubtitleSearchListener.Error.NETWORK_ERROR -> view.text =
                activity.getString(R.string.vdo_network_error)

            else -> view.text = ""
        }
    }
}
