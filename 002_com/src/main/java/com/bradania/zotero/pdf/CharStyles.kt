/*
 * Reads per-character geometry and font data out of a flat DoubleArray, where character i occupies
 * the STRIDE slots starting at i * STRIDE. Each accessor adds a fixed column offset and converts
 * the stored double to Float, Int or Boolean. Font name and flags go through the character's font
 * id into the two side arrays.
 */
package com.bradania.zotero.pdf

/**
 * Parallel per-character style arrays. [values] holds [STRIDE] numbers per
 * character, laid out by the `COL_` constants; [fontNames] and [fontFlags]
 * are indexed by the character's font id.
 */
class CharStyles(
    val values: DoubleArray,
    val fontNames: Array<String>,
    val fontFlags: IntArray,
) {
    /**
     * Integer division drops any trailing partial record, so 25 values give count 2.
     */
    val count: Int get() = values.size / STRIDE

    fun left(i: Int): Float = values[i * STRIDE + COL_LEFT].toFloat()
    /**
     * For example, character 2's right edge is read from values[2 * 11 + 1], which is values[23].
     */
    fun right(i: Int): Float = values[i * STRIDE + COL_RIGHT].toFloat()
    fun bottom(i: Int): Float = values[i * STRIDE + COL_BOTTOM].toFloat()
    fun top(i: Int): Float = values[i * STRIDE + COL_TOP].toFloat()
    fun size(i: Int): Float = values[i * STRIDE + COL_SIZE].toFloat()
    /**
     * toInt truncates toward zero, so a stored 3.9 reads as font id 3.
     */
    fun fontId(i: Int): Int = values[i * STRIDE + COL_FONT_ID].toInt()
    fun unicode(i: Int): Int = values[i * STRIDE + COL_UNICODE].toInt()
    /**
     * Any nonzero value counts as true, including negatives and NaN; isGenerated follows the same
     * rule.
     */
    fun isStandIn(i: Int): Boolean = values[i * STRIDE + COL_STAND_IN] != 0.0
    fun originX(i: Int): Float = values[i * STRIDE + COL_ORIGIN_X].toFloat()
    fun originY(i: Int): Float = values[i * STRIDE + COL_ORIGIN_Y].toFloat()
    fun isGenerated(i: Int): Boolean = values[i * STRIDE + COL_GENERATED] != 0.0

    fun fontName(i: Int): String {
        val id = fontId(i)
        // An id outside fontNames yields an empty string rather than throwing, and flags falls
        // back to 0 in the same way.
        return if (id in fontNames.indices) fontNames[id] else ""
    }

    fun flags(i: Int): Int {
        val id = fontId(i)
        return if (id in fontFlags.indices) fontFlags[id] else 0
    }

    companion object {
        /**
         * STRIDE must equal the number of COL_ columns (0 through 10), or every record after the
         * first is misread.
         */
        const val STRIDE = 11
        const val COL_LEFT = 0
        const val COL_RIGHT = 1
        const val COL_BOTTOM = 2
        const val COL_TOP = 3
        const val COL_SIZE = 4
        const val COL_FONT_ID = 5
        const val COL_UNICODE = 6
        const val COL_STAND_IN = 7
        const val COL_ORIGIN_X = 8
        const val COL_ORIGIN_Y = 9
        const val COL_GENERATED = 10
    }
}
