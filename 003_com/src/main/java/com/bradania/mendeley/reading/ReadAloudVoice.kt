package com.bradania.mendeley.reading

/**
 * The voice that text is read aloud through.
 */
interface ReadAloudVoice {
    /**
     * Speak [text] in [language] at [rate]. [token] identifies the utterance.
     */
    fun speak(text: String, language: String?, rate: Float, token: Int)

    /** Interrupt whatever is speaking. */
    fun stop()

    /** Releases the voice; does nothing by default. */
    fun release() {}

    /** Completion callback, given the utterance token and whether it ended in error. */
    var onFinish: ((token: Int, error: Boolean) -> Unit)?
}
