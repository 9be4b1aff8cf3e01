package com.bradania.desktop.reader

import com.bradania.zotero.ink.StoredStroke

/**
 * One ink stroke removed by an erase, either from a page or from a reading.
 * `identityJson` identifies the ink the stroke belongs to on a reading.
 */
sealed class ErasedInk {
    abstract val stroke: StoredStroke

    /**
     * A stroke erased from a page, located only by that page's index.
     */
    class Page(
        val pageIndex: Int,
        override val stroke: StoredStroke,
    ) : ErasedInk()

    /**
     * A stroke erased from a reading; space and anchorWidth may be null, while identityJson is
     * always present.
     */
    class Reading(
        val bucket: Long,
        val space: String?,
        val anchorWidth: Double?,
        val identityJson: String,
        override val stroke: StoredStroke,
    ) : ErasedInk()
}
