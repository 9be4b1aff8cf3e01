package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.sync.SyncFailureKind

class ReaderState {
    sealed class ReadingStatus {
        object Idle : ReadingStatus()

        object Loading : ReadingStatus()

        object Ready : ReadingStatus()

        object Failed : ReadingStatus()
    }

    data class Selection(
        val pageIndex: Int,
        val range: IntRange,
        val text: String,
        val rects: List<RectF>,
    )

    enum class Tool {
        SELECT,
        STICKY,
        AREA,
        PEN,
        ERASER,
        MARKER,
    }

    enum class SplitSide {
        READING,
        PDF,
    }

    /**
     * markupId defaults to null, so a draft can be built from a page and point alone.
     */
    data class StickyDraft(val pageIndex: Int, val x: Float, val y: Float, val markupId: String? = null)

    data class ShownTarget(val pageIndex: Int, val rects: List<RectF>, val lit: Boolean = true)

    /**
     * Data class equality compares every field, so the serial keeps two requests for the same page
     * and position from being equal and lets a repeated scroll count as a new value.
     */
    data class ScrollRequest(
        val pageIndex: Int,
        val pageY: Float?,
        val serial: Long,
        val pageX: Float? = null,
        val keepIfVisible: Boolean = false,
    )

    /**
     * The serial keeps otherwise identical reveals apart under data class equality, as with
     * ScrollRequest.
     */
    data class ReadingReveal(
        val blockId: String?,
        val page: Int,
        val range: IntRange?,
        val annotationId: String?,
        val serial: Long,
    )

    sealed class SyncStatus {
        object Idle : SyncStatus()

        object Running : SyncStatus()

        /**
         * Done still carries the number of push failures, so a finished sync can report some
         * failed pushes.
         */
        data class Done(val pushFailures: Int) : SyncStatus()

        data class Failed(val reason: Analytics.FailureReason) : SyncStatus()

        // Sync is paused until the given failure condition clears.
        data class Waiting(val kind: SyncFailureKind) : SyncStatus()

        object Locked : SyncStatus()
    }
}
