package com.bradania.mendeley.translation

import com.bradania.mendeley.reading.InlineMathSpan
import com.bradania.mendeley.reading.ScriptRun

interface TranslationSourceBlock {
    val id: String
    val type: String
    val text: String?
    val captionText: String?
    val continuesIntoNext: Boolean
    /**
     * Implementations without inline math or a known page keep these defaults.
     */
    val inlineMath: List<InlineMathSpan>
        get() = emptyList()

    val sourcePage: Int?
        get() = null

    /** Script runs for [text]. */
    val scripts: List<ScriptRun>
        get() = emptyList()

    /** Script runs for [captionText]. */
    val captionScripts: List<ScriptRun>
        get() = emptyList()

    /** A figure or table whose caption was never split off its block. */
    val isCaptionlessFloat: Boolean
        get() = false
}
