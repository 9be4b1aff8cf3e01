package com.bradania.zotero.reader

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import com.bradania.mendeley.reader.ReaderPane

/** Which page opens in each pane, given the paper's position and its remembered split. */
object SplitRestorePlan {
    fun pages(
        mode: SplitRestore,
        current: Int,
        pageCount: Int,
        memory: SplitMemory?,
        linked: Boolean = false,
    ): SplitPages {
        if (linked) {
            // Linked panes both open on the current page.
            val focus = if (mode == SplitRestore.REMEMBER_COMPANION) memory?.focus ?: ReaderPane.LEFT else ReaderPane.LEFT
            return SplitPages(clamped(pageCount, current), clamped(pageCount, current), focus)
        }
        return when (mode) {
            SplitRestore.REMEMBER_COMPANION -> {
                // A paper split before restores which pane was read, and what beside it.
                // A stale companion page is clamped into the paper.
                val focus = memory?.focus ?: ReaderPane.LEFT
                val companion = memory?.companionPage
                avoidDuplicate(
                    if (focus == ReaderPane.RIGHT) {
                        // With no memory, a right-focused split shows the previous page on the
                        // left; at page 0 that clamps to 0 and avoidDuplicate moves it to 1.
                        SplitPages(clamped(pageCount, companion ?: (current - 1)), current, focus)
                    } else {
                        SplitPages(current, clamped(pageCount, companion ?: (current + 1)), focus)
                    },
                    pageCount,
                )
            }
            SplitRestore.FOCUS_PLUS_NEXT -> {
                // Where you are opens on the left, the page that follows on the right.
                // At the end of the paper there is nothing after, so the split steps back
                // one instead of showing the same page in both panes.
                val focus = clamped(pageCount, current)
                val next = clamped(pageCount, focus + 1)
                // With pageCount 5 and current 4, next clamps to 4, so the split becomes 3 and 4.
                if (next == focus && pageCount > 1) {
                    SplitPages(clamped(pageCount, focus - 1), focus, ReaderPane.LEFT)
                } else {
                    SplitPages(focus, next, ReaderPane.LEFT)
                }
            }
        }
    }

    // Moves the unfocused pane off the focused page when both would show the same one.
    private fun avoidDuplicate(pages: SplitPages, pageCount: Int): SplitPages {
        // A one-page paper keeps the same page in both panes because there is nowhere else to go.
        if (pageCount == 1 || pages.left != pages.right) return pages
        // With an unknown page count there is no upper bound, so only the lower edge limits the
        // step.
        val last = if (pageCount > 0) pageCount - 1 else Int.MAX_VALUE
        return if (pages.focus == ReaderPane.RIGHT) {
            // Focus on the right at page 0 puts the companion on page 1, capped at the last page.
            val left = if (pages.right > 0) pages.right - 1 else minOf(pages.right + 1, last)
            pages.copy(left = left)
        } else {
            // Focus on the left at the last page puts the companion one page back, never below 0.
            val right = if (pages.left < last) pages.left + 1 else maxOf(0, pages.left - 1)
            pages.copy(right = right)
        }
    }

    /**
     * With pageCount 0 or less only negatives are corrected, since the last page is unknown.
     */
    private fun clamped(pageCount: Int, page: Int): Int =
        if (pageCount > 0) page.coerceIn(0, pageCount - 1) else page.coerceAtLeast(0)
}
