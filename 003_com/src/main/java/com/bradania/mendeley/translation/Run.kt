package com.bradania.mendeley.translation

/**
 * Holds the outcome of one generation; partial is kept even when text is null.
 */
class Run(
    /** The resulting text, if any. */
    val text: String?,
    /** Why generation stopped, if it was stopped. */
    val stopped: LlamaTranslator.StopReason?,
    /** The output produced so far. */
    val partial: String,
)
