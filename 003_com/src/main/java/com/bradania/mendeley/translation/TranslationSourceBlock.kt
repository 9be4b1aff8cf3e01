package com.bradania.mendeley.translation

import com.bradania.mendeley.reading.InlineMathSpan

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
}
