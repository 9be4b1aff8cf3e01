package com.bradania.zotero.ink

/** Orders strokes by point count, largest first. */
class DuplicateStrokeIdsByPointCountDescending :
    Comparator<ZoteroInkItemSync.LocalStroke> {
    /**
     * Arguments are swapped so more points sorts first; equal counts return zero.
     */
    override fun compare(a: ZoteroInkItemSync.LocalStroke, b: ZoteroInkItemSync.LocalStroke): Int =
        b.points.size.compareTo(a.points.size)
}
