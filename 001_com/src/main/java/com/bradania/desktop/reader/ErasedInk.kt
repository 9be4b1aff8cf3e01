package com.bradania.desktop.reader

import com.bradania.mendeley.ink.StoredStroke

// A stroke removed by the eraser, together with where it was anchored.
sealed class ErasedInk {
    abstract val stroke: StoredStroke
    /**
     * Strokes anchored in a reading bucket keep their anchor data so they can be restored.
     * basisJson defaults to null when no basis was recorded.
     */
    class Reading(
        val bucket: Long, val space: String?, val anchorWidth: Double?, val identityJson: String,
        override val stroke: StoredStroke,
        val basisJson: String? = null,
    ) : ErasedInk()
    /**
     * Page strokes need only the page index.
     */
    class Page(val pageIndex: Int, override val stroke: StoredStroke) : ErasedInk()
}
