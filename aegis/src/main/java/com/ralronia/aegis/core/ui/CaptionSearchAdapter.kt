/*
 * Keeps its own copy of the cues given to setResults and shows each in a padded TextView built in
 * code, as its start time followed by its text. clear empties the list, and any change redraws the
 * whole list.
 */
package com.ralronia.aegis.core.ui

import android.content.Context
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue

/**
 * Lists the caption cues a search found, each as its start time and its text; a tapped cue goes
 * to [onCueSelected].
 */
class CaptionSearchAdapter(
    private val context: Context,
    private val onCueSelected: (SubtitleCue?) -> Unit
) : RecyclerView.Adapter<CaptionSearchAdapter.CueHolder>() {

    private val results = ArrayList<SubtitleCue>()

    fun setResults(cues: List<SubtitleCue>?) {
        results.clear()
        cues?.let { results.addAll(it) }
        notifyDataSetChanged()
    }

    fun clear() = setResults(null)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CueHolder {
        // Converts 16 dp to pixels and halves it for top and bottom; at density 2.0 that gives 32
        // px on the sides and 16 px above and below.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return CueHolder(TextView(context).apply { setPadding(padding, padding / 2, padding, padding / 2) })
    }

    override fun onBindViewHolder(holder: CueHolder, position: Int) {
        val cue = results[position]
        // startTime is in ms and formatElapsedTime takes seconds, so 83500 ms becomes 83 s and is
        // shown as 01:23.
        holder.textView.text = "${DateUtils.formatElapsedTime(cue.startTime / 1000)}  ${cue.text}"
        holder.textView.setOnClickListener { onCueSelected(cue) }
    }

    override fun getItemCount(): Int = results.size

    class CueHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
