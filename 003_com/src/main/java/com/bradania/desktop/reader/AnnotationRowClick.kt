package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.mendeley.annotations.StoredHighlight

internal class AnnotationRowClick(
    private val state: ReaderState,
    private val highlight: StoredHighlight,
) : () -> Unit {
    override fun invoke() {
        // The page is changed first, then scrolled within that same page index.
        state.goToPage(highlight.pageIndex)
        // Scroll to the larger y value of the first marked rect; null when the
        // highlight has no rects.
        val topY = highlight.pageRects.firstOrNull()?.let { java.lang.Math.max(it.top, it.bottom) }
        state.scrollTo(highlight.pageIndex, topY)
        // Only the exact kind "sticky_note" opens a note; every other kind, including unknown
        // ones, is selected.
        if (highlight.kind == "sticky_note") state.showNote(highlight.id)
        else state.selectAnnotation(highlight.id)
    }
}
