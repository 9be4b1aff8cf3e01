package com.bradania.desktop.reader

import com.bradania.zotero.ink.StoredStroke

/**
 * An erased stroke together with where it lived: [Page] on a PDF page, [Reading] on a
 * reading-document canvas.
 */
sealed class ErasedInk {
    abstract val stroke: StoredStroke

    /**
     * Page strokes are located by page index alone.
     */
    class Page(val pageIndex: Int, override val stroke: StoredStroke) : ErasedInk()

    /**
     * Reading strokes carry the bucket, space, anchor width and identity JSON needed to place them
     * again, because a reading canvas has no page index.
     */
    class Reading(
        val bucket: Long,
        val space: String?,
        val anchorWidth: Double?,
        /** Pre-serialised identity JSON, kept verbatim. */
        val identityJson: String,
        override val stroke: StoredStroke,
        /** Serialised basis JSON; null when there is none. */
        val basisJson: String? = null,
    ) : ErasedInk()
}
