package com.ralronia.aegis.player.internal.subtitle

/**
 * One cue of a caption file: its start and end in milliseconds, and its text.
 */
data class SubtitleCue(val startTime: Long, val endTime: Long, val text: String)
