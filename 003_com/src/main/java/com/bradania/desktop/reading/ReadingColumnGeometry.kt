package com.bradania.desktop.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import kotlin.math.abs

/**
 * The geometry of the rendered document: where each item sits on screen, and
 * the text laid out inside it.
 *
 * One object answers every spatial question — which word is under this point,
 * where is this character, which block holds this position.
 *
 * Geometry is recorded per ITEM, not per TextLayoutResult: each item registers
 * its own coordinates and its own layout under its index.
 */
class ReadingColumnGeometry {
    private class Entry(
        var coordinates: LayoutCoordinates? = null,
        var layout: TextLayoutResult? = null,
    )

    private val entries = HashMap<Int, Entry>()

    fun layout(index: Int, layout: TextLayoutResult) {
        entries.getOrPut(index) { Entry() }.layout = layout
    }

    fun coordinates(index: Int, coordinates: LayoutCoordinates) {
        entries.getOrPut(index) { Entry() }.coordinates = coordinates
    }

    /**
     * Dropping an index forgets both its coordinates and layout; a later registration starts a
     * fresh entry.
     */
    fun remove(index: Int) { entries.remove(index) }

    /** The item's text layout, without first translating coordinates.
     *  For code that works in the item's OWN frame. */
    fun layoutOf(index: Int): TextLayoutResult? = entries[index]?.layout

    /** An item's text translated into the column's coordinates. */
    class Placed(val index: Int, val bounds: Rect, val layout: TextLayoutResult)

    /**
     * Items missing either coordinates or a layout, or whose coordinates are detached, are
     * skipped, so queries see only blocks that are both laid out and on screen.
     */
    private fun placed(container: LayoutCoordinates): List<Placed> =
        entries.mapNotNull { (index, entry) ->
            val coordinates = entry.coordinates?.takeIf { it.isAttached } ?: return@mapNotNull null
            val layout = entry.layout ?: return@mapNotNull null
            /**
             * A detached container cannot translate positions, so nothing is placed and every
             * query answers null.
             */
            if (!container.isAttached) return@mapNotNull null
            Placed(
                index,
                Rect(
                    container.localPositionOf(coordinates, Offset.Zero),
                    Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat()),
                ),
                layout,
            )
        }.sortedBy { it.bounds.top }

    /**
     * The nearest caret to a column-local point: the position under it if the
     * point lies within a block's vertical band, otherwise the nearer end of the
     * closest block above or below it.
     */
    fun caretAt(container: LayoutCoordinates, point: Offset): ReadingCaret? {
        val items = placed(container)
        if (items.isEmpty()) return null
        // Bands are half-open, so a point on the shared edge of two touching blocks belongs to the
        // lower one.
        items.firstOrNull { point.y >= it.bounds.top && point.y < it.bounds.bottom }?.let { block ->
            val local = point - block.bounds.topLeft
            return ReadingCaret(block.index, block.layout.getOffsetForPosition(local))
        }
        // The items are sorted by top, so this is the nearest block starting below the point.
        val below = items.firstOrNull { it.bounds.top > point.y }
        // And this is the nearest block ending at or above the point.
        val above = items.lastOrNull { it.bounds.bottom <= point.y }
        return when {
            above == null && below != null -> ReadingCaret(below.index, 0)
            below == null && above != null ->
                ReadingCaret(above.index, above.layout.layoutInput.text.length)
            above != null && below != null -> {
                val gapBelowAbove = point.y - above.bounds.bottom
                val gapAboveBelow = below.bounds.top - point.y
                // A point exactly midway between two blocks goes to the end of the block above.
                if (gapBelowAbove <= gapAboveBelow) ReadingCaret(above.index, above.layout.layoutInput.text.length)
                else ReadingCaret(below.index, 0)
            }
            else -> null
        }
    }

    /**
     * The item index and offset of the character whose glyph is under [point],
     * or null when the point is outside every line's extent.
     *
     * Checks the character at the position's offset and the PREVIOUS one as
     * well, because that offset is the boundary between the two.
     */
    fun charAt(container: LayoutCoordinates, point: Offset): Pair<Int, Int>? {
        val block = placed(container).firstOrNull { it.bounds.contains(point) } ?: return null
        val local = point - block.bounds.topLeft
        val layout = block.layout
        val total = layout.layoutInput.text.length
        if (total == 0) return null
        val line = layout.getLineForVerticalPosition(local.y)
        // getLineForVerticalPosition clamps to the first or last line, so a point in the block's
        // padding above or below the text would otherwise map to a line it is not on.
        if (local.y < layout.getLineTop(line) || local.y > layout.getLineBottom(line)) return null
        // Without this, a point past the end of a short line would snap to the line's last
        // character.
        if (local.x < layout.getLineLeft(line) || local.x > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForPosition(local)
        // getOffsetForPosition returns a caret boundary, so a point on the right half of a glyph
        // yields the next offset; trying offset - 1 as well finds the glyph actually under the
        // point.
        for (candidate in listOf(offset, offset - 1)) {
            if (candidate !in 0 until total) continue
            val box = layout.getBoundingBox(candidate)
            if (local.x >= box.left && local.x <= box.right) return block.index to candidate
        }
        return null
    }

    /**
     * The highlighted range on the line that [offset] sits on, in the column's
     * coordinates.
     *
     * Horizontally clipped to both the line's visible end and the range; the
     * bottom reaches the line holding the range's last character.
     */
    fun rangeBoxOnLine(container: LayoutCoordinates, index: Int, start: Int, end: Int, offset: Int): Rect? {
        val block = placed(container).firstOrNull { it.index == index } ?: return null
        val layout = block.layout
        val textLength = layout.layoutInput.text.length
        if (textLength == 0 || offset !in 0 until textLength) return null
        val lineIndex = layout.getLineForOffset(offset)
        // The upper bound of textLength - 1 keeps from a valid character index even when start
        // lies past the text.
        val from = maxOf(start, layout.getLineStart(lineIndex)).coerceIn(0, textLength - 1)
        // The lower bound of from + 1 keeps the range at least one character wide, so to - 1 is
        // never before from and both boxes are real characters.
        val to = minOf(end, layout.getLineEnd(lineIndex, true)).coerceIn(from + 1, textLength)
        val first = layout.getBoundingBox(from)
        val last = layout.getBoundingBox(to - 1)
        // The line of the range's own last character, not less than the offset's line.
        val lastLine = layout.getLineForOffset((end - 1).coerceIn(offset, textLength - 1))
        return Rect(
            left = minOf(first.left, last.left),
            top = layout.getLineTop(lineIndex),
            right = maxOf(first.right, last.right),
            bottom = layout.getLineBottom(lastLine),
        ).translate(block.bounds.topLeft)
    }

    fun offsetTop(container: LayoutCoordinates, index: Int, offset: Int): Float? {
        val block = placed(container).firstOrNull { it.index == index } ?: return null
        val layout = block.layout
        // Offsets are clamped to the text length, so an offset past the end reports the last line.
        val line = layout.getLineForOffset(offset.coerceIn(0, layout.layoutInput.text.length))
        return block.bounds.top + layout.getLineTop(line)
    }

    /**
     * The bottom of the line the offset is on, in the column's coordinates.
     */
    fun offsetBottom(container: LayoutCoordinates, index: Int, offset: Int): Float? {
        val block = placed(container).firstOrNull { it.index == index } ?: return null
        val layout = block.layout
        val line = layout.getLineForOffset(offset.coerceIn(0, layout.layoutInput.text.length))
        return block.bounds.top + layout.getLineBottom(line)
    }

    fun charCentre(container: LayoutCoordinates, index: Int, offset: Int): Offset? {
        val block = placed(container).firstOrNull { it.index == index } ?: return null
        val text = block.layout.layoutInput.text
        if (text.isEmpty()) return null
        // The offset is clamped to the last character, since the caret position at the very end
        // has no glyph of its own.
        val box = block.layout.getBoundingBox(offset.coerceIn(0, text.length - 1))
        return box.center + block.bounds.topLeft
    }

    fun blockBounds(container: LayoutCoordinates, index: Int): Rect? =
        placed(container).firstOrNull { it.index == index }?.bounds

    /**
     * The character offset at [point] within the block named by [index], IF the
     * point is vertically within [tolerance] of that character's box.
     *
     * Unlike [charAt], this answers for exactly the block named, not whichever
     * block contains the point.
     */
    fun markerOffsetAt(
        container: LayoutCoordinates,
        index: Int,
        point: Offset,
        tolerance: Float,
    ): Int? {
        val block = placed(container).firstOrNull { it.index == index } ?: return null
        val local = point - block.bounds.topLeft
        val layout = block.layout
        val textLength = layout.layoutInput.text.length
        if (textLength == 0) return null
        val candidate = layout.getOffsetForPosition(local)
        val box = layout.getBoundingBox(candidate.coerceIn(0, textLength - 1))
        // A zero-height box would make the reach equal to the tolerance alone, measured from a
        // centre that is not a line.
        if (box.bottom - box.top <= 0f) return null // a box without height has nothing to measure against
        // Vertical reach: half the box's height plus the tolerance, around its centre.
        if (abs(local.y - box.center.y) > (box.bottom - box.top) / 2 + tolerance) return null
        return candidate
    }

    /** The word under the caret, in the caret's own text. */
    fun wordAt(caret: ReadingCaret, text: String): IntRange {
        val layout = entries[caret.itemIndex]?.layout
        // The layout is used only when its text length matches the given text; otherwise its word
        // boundaries could point into different text, and the plain-text fallback answers instead.
        if (layout != null && layout.layoutInput.text.length == text.length && text.isNotEmpty()) {
            val boundary: TextRange = layout.getWordBoundary(caret.offset.coerceIn(0, text.length))
            // An empty boundary, such as at whitespace, also falls back to ReadingText.wordAt.
            if (boundary.end > boundary.start) return boundary.start until boundary.end
        }
        return ReadingText.wordAt(text, caret.offset)
    }
}
