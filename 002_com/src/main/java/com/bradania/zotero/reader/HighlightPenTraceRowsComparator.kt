/*
 * Orders boxes by vertical midpoint, descending, so larger midY sorts first.
 */
package com.bradania.zotero.reader

internal class HighlightPenTraceRowsComparator : Comparator<HighlightPenTrace.Box> {
    override fun compare(a: HighlightPenTrace.Box, b: HighlightPenTrace.Box) =
        b.midY.compareTo(a.midY)
}
