/*
 * Erased strokes come in exactly two kinds, so a `when` over them needs no else branch, and both
 * kinds carry the stroke.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.ink.StoredStroke

/**
 * One erased stroke, tagged with the surface it came off.
 */
sealed class ErasedInk {
    /**
     * Both kinds share this, so callers can read the stroke without matching on the kind.
     */
    abstract val stroke: StoredStroke

    /** PDF-page ink. */
    class Page(
        val pageIndex: Int,
        override val stroke: StoredStroke,
    ) : ErasedInk()

    /** Reading-column ink, plus the section it lived on. */
    class Reading(
        val bucket: Long,
        val space: String?,
        val anchorWidth: Double?,
        val identityJson: String,
        override val stroke: StoredStroke,
    ) : ErasedInk()
}
