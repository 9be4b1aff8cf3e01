/*
 * Picks split view's two page indices and focused pane from the restore rule, current page, page
 * count and remembered state. Linked panes both show the clamped current page; otherwise the
 * companion sits beside the focused page, and equal pages are pushed apart.
 */
package com.bradania.mendeley.reader

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object SplitRestorePlan {
    fun pages(
        mode: SplitRestore,
        current: Int,
        pageCount: Int,
        memory: SplitMemory?,
        linked: Boolean = false,
    ): SplitPages {
        if (linked) {
            // Linked panes show the same page; only the focus is restored.
            val focus = if (mode == SplitRestore.REMEMBER_COMPANION && memory != null) {
                memory.focus
            } else {
                ReaderPane.LEFT
            }
            return SplitPages(
                pagesClamped(pageCount, current),
                pagesClamped(pageCount, current),
                focus,
            )
        }

        return when (mode) {
            SplitRestore.REMEMBER_COMPANION -> {
                val focus = memory?.focus ?: ReaderPane.LEFT
                val companion = memory?.companionPage
                // A right focus keeps the current page on the right and defaults the companion to
                // the page before it; a left focus defaults it to the page after.
                val pages = if (focus == ReaderPane.RIGHT) {
                    SplitPages(
                        pagesClamped(pageCount, companion ?: (current - 1)),
                        current,
                        focus,
                    )
                } else {
                    SplitPages(
                        current,
                        pagesClamped(pageCount, companion ?: (current + 1)),
                        focus,
                    )
                }
                avoidDuplicate(pages, pageCount)
            }

            SplitRestore.FOCUS_PLUS_NEXT -> {
                val focus = pagesClamped(pageCount, current)
                val next = pagesClamped(pageCount, focus + 1)
                // At the last page the next index clamps back onto the same page, so the pair
                // steps back: with 5 pages and current 4 this gives 3 and 4.
                if (next == focus && pageCount > 1) {
                    SplitPages(pagesClamped(pageCount, focus - 1), focus, ReaderPane.LEFT)
                } else {
                    SplitPages(focus, next, ReaderPane.LEFT)
                }
            }
        }
    }

    private fun avoidDuplicate(pages: SplitPages, pageCount: Int): SplitPages {
        // Equal pages move the unfocused side one step away, or the other way at a boundary; a
        // zero page count leaves the upper end unbounded.
        if (pageCount == 1 || pages.left != pages.right) return pages
        val last = if (pageCount > 0) pageCount - 1 else Int.MAX_VALUE
        return if (pages.focus == ReaderPane.RIGHT) {
            val left = if (pages.right > 0) pages.right - 1 else minOf(pages.right + 1, last)
            pages.copy(left = left)
        } else {
            val right = if (pages.left < last) pages.left + 1 else maxOf(0, pages.left - 1)
            pages.copy(right = right)
        }
    }

    /**
     * Without a known page count, only negative pages are raised to 0.
     */
    private fun pagesClamped(pageCount: Int, page: Int): Int =
        if (pageCount > 0) page.coerceIn(0, pageCount - 1) else page.coerceAtLeast(0)
}
