package com.bradania.zotero.pdf

/**
 * Reads a flat clip table holding [STRIDE] ints per glyph: the glyph's object
 * and whether it is hidden.
 */
internal object GlyphClip {
    /** `(object, hidden)`, one entry per glyph, `2` ints per entry. */
    const val STRIDE = 2
    const val COL_OBJECT = 0
    const val COL_HIDDEN = 1

    /**
     * Entry i begins at int i × STRIDE; for i = 3, the object is at index 6 and the hidden mark at
     * 7.
     */
    fun objectOf(clip: IntArray, i: Int) = clip[i * STRIDE + COL_OBJECT]

    /** Whether glyph [i] is marked hidden. */
    fun isClipped(clip: IntArray, i: Int) = clip[i * STRIDE + COL_HIDDEN] == 1
}
