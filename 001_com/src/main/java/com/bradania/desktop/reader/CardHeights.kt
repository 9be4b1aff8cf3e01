package com.bradania.desktop.reader

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

/**
 * Remembers each card's height, measured from its text, so a card that was measured before is not measured again
 * while its text, width and density stay the same.
 */
internal class CardHeights(private val measurer: TextMeasurer) {
    private class Known(val text: String, val textWidth: Int, val density: Float, val height: Int)

    private val known = HashMap<String, Known>()

    /**
     * The height [text] needs at [textWidth] and [density], plus the card's vertical padding. The result is
     * remembered under [id] and returned as-is while the text, width and density are unchanged.
     */
    fun of(id: String, text: String, textWidth: Int, density: Float): Int {
        val had = known[id]
        /**
         * A stored height is reused only when text, width and density all match; a change in any
         * one of them measures the card again.
         */
        if (had != null && had.text == text && had.textWidth == textWidth && had.density == density) return had.height
        val height = measurer.measure(
            AnnotatedString(text),
            CardText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 6,
            constraints = Constraints(maxWidth = textWidth),
        ).size.height + (14f * density).toInt()
        known[id] = Known(text, textWidth, density, height)
        return height
    }

    /** Forgets every remembered height whose card is not in [ids]. */
    fun keep(ids: Set<String>) {
        // Removing keys from the key set drops their entries from the map itself, so heights of
        // cards no longer shown stop taking memory.
        known.keys.retainAll(ids)
    }
}
