package com.bradania.zotero.reader

import com.bradania.zotero.observability.Analytics

/**
 * Hide/restore toggle for the reader's annotations: a press hides [scope] when nothing is hidden,
 * and restores everything otherwise.
 */
object AnnotationHideToggle {

    /** The new hidden set for a hide⇄restore press on [hidden] over [scope]. */
    fun <T> toggled(hidden: Set<T>, scope: Set<T>): Set<T> =
        if (hidden.isEmpty()) scope else emptySet()

    /** Whether the restore banner shows: something is hidden. */
    fun bannerShown(hidden: Set<*>): Boolean = hidden.isNotEmpty()

    /** Reports a hide⇄restore press to analytics, only when the hidden state actually changed. */
    fun report(wasHidden: Boolean, nowHidden: Boolean, via: Analytics.Via, reading: Boolean) {
        // Presses that leave the state as it was, such as restoring when nothing is hidden, send
        // no event.
        if (wasHidden == nowHidden) return
        Analytics.featureUsed(
            if (nowHidden) Analytics.Feature.ANNOTATIONS_HIDDEN else Analytics.Feature.ANNOTATIONS_SHOWN,
            via,
            if (reading) Analytics.Surface.READING else Analytics.Surface.PDF,
        )
    }
}
