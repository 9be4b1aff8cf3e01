/*
 * Orders boxes by height ascending, shorter boxes sorting before taller ones.
 */
package com.bradania.zotero.reader

internal class HighlightPenTraceUsualHeightComparator : Comparator<HighlightPenTrace.Box> {
    override fun compare(a: HighlightPenTrace.Box, b: HighlightPenTrace.Box) =
        a.height.compareTo(b.height)
}
