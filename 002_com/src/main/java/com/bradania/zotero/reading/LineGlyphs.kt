/*
 * Holds a line group's per-unit glyph indices as a value object. The array is never handed out:
 * toIntArray returns a copy. Equality and hashing compare contents, so two instances with the same
 * indices match.
 */
package com.bradania.zotero.reading

/**
 * The per-unit PDFium glyph index of the line group backing one bubble.
 * The glyph is -1 for units PDFium did not keep.
 */
class LineGlyphs(private val glyphs: IntArray) {
    val size: Int get() = glyphs.size

    operator fun get(unit: Int): Int = glyphs[unit]

    fun toIntArray(): IntArray = glyphs.copyOf()

    /**
     * References shifted right by [shift] units, with a `-1` for each
     * unit added at the start.
     */
    fun withUnitsInFront(shift: Int): LineGlyphs =
        LineGlyphs(IntArray(shift) { -1 } + glyphs)

    override fun equals(other: Any?): Boolean =
        other is LineGlyphs && glyphs.contentEquals(other.glyphs)

    override fun hashCode(): Int = glyphs.contentHashCode()

    override fun toString(): String {
        // Only non-negative glyphs count as held; for [-1, 4, 7] this prints LineGlyphs(3, held 2,
        // 4..7).
        val held = glyphs.filter { it >= 0 }
        val span = if (held.isEmpty()) "" else ", ${held.first()}..${held.last()}"
        return "LineGlyphs(${glyphs.size}, held ${held.size}$span)"
    }
}
