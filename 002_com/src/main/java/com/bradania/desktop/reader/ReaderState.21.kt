package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.observability.Analytics

/**
 * Holds only state types: nested statuses, requests, selections and tools, with no mutable fields
 * of its own.
 */
class ReaderState {

    /**
     * Loading state of the reading pane: [Idle], [Loading], [Ready] or [Failed].
     */
    sealed class ReadingStatus {
        object Idle : ReadingStatus()
        object Loading : ReadingStatus()
        object Ready : ReadingStatus()
        object Failed : ReadingStatus()
    }

    /**
     * A request to scroll to a position on a page. [serial] tells apart otherwise equal requests.
     */
    data class ScrollRequest(
        val pageIndex: Int,
        val pageY: Float?,
        val serial: Long,
        val pageX: Float? = null,
        val keepIfVisible: Boolean = false,
        val asCurrent: Boolean = false,
    )

    /** Selected text on a page: its character [range], the [text] and its on-page [rects]. */
    data class Selection(
        val pageIndex: Int,
        val range: IntRange,
        val text: String,
        val rects: List<RectF>,
        val recognized: Boolean = false,
    )

    /** Rectangles shown on a page; [lit] controls whether they are highlighted. */
    data class ShownTarget(
        val pageIndex: Int,
        val rects: List<RectF>,
        val lit: Boolean = true,
    )

    /**
     * Names the two sides of the split view, the reading pane and the PDF.
     */
    enum class SplitSide {
        READING,
        PDF,
    }

    /** Position of a sticky note that is being placed. */
    data class StickyDraft(
        val pageIndex: Int,
        val x: Float,
        val y: Float,
    )

    /**
     * State of the sync: [Idle], [Running], [Locked], [Waiting] on a [Waiting.kind],
     * [Done] with its push-failure count, or [Failed] with a reason.
     */
    sealed class SyncStatus {
        object Idle : SyncStatus()
        object Running : SyncStatus()
        object Locked : SyncStatus()

        /**
         * Holds the SyncFailureKind that keeps the sync waiting, so a change of kind makes a
         * different, unequal status.
         */
        data class Waiting(val kind: com.bradania.zotero.sync.SyncFailureKind) : SyncStatus()
        /**
         * pushFailures counts pushes that failed in a finished sync; zero means every push went
         * through.
         */
        data class Done(val pushFailures: Int) : SyncStatus()

        data class Failed(val reason: Analytics.FailureReason) : SyncStatus()
    }

    /**
     * Eight annotation and navigation tools; SELECT comes first, so its ordinal is 0.
     */
    enum class Tool {
        SELECT,
        STICKY,
        AREA,
        TEXT,
        IMAGE,
        PEN,
        ERASER,
        MARKER,
    }
}
