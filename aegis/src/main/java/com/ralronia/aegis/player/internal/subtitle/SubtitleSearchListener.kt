package com.ralronia.aegis.player.internal.subtitle

/**
 * Hears the outcome of a search in a caption file.
 */
interface SubtitleSearchListener {

    /** The cues that hold the searched text, in the file's order. */
    fun onResult(searchResults: List<SubtitleCue>?)

    fun onError(error: Error?)

    enum class Error {
        /** No caption track was given to search. */
        CAPTION_NOT_SELECTED,

        /** The caption file is not WebVTT. */
        UNABLE_TO_PARSE_CAPTION_FILE,

        /** The caption track has no usable address. */
        INVALID_FILE_URL,

        /** The caption file could not be fetched. */
        NETWORK_ERROR
    }
}
