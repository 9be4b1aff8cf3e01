/*
 * Wraps another stroke comparator and compares stroke ids only when that comparator reports a tie,
 * so equal strokes still get a fixed order.
 */
package com.bradania.zotero.ink

/** Breaks ties of [previous] by stroke id. */
class DuplicateStrokeIdsThenById(
    private val previous: Comparator<ZoteroInkItemSync.LocalStroke>,
) : Comparator<ZoteroInkItemSync.LocalStroke> {
    override fun compare(a: ZoteroInkItemSync.LocalStroke, b: ZoteroInkItemSync.LocalStroke): Int {
        val c = previous.compare(a, b)
        // A nonzero result from previous is kept as is; only a tie of zero falls through to the id
        // comparison.
        return if (c != 0) c else a.id.compareTo(b.id)
    }
}
