package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.reading.LinePdfMap
import com.bradania.zotero.reading.runInHeadEnd
import kotlin.math.max
import kotlin.math.min

/** Builds reading lines from the characters of one page, entry by entry. */
internal class CoreLineReader(private val page: PageCharacters) {

    private val styles = page.styles

    fun coreLines(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        dropCap: Boolean,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
    ): List<ReadingLine> {
        if (dropCap) {
            capShownAfter(entries, charactersOf, after, leading)?.let { return listOf(it) }
        }
        val whole = coreLine(entries, charactersOf, dropCap, after, leading) ?: return emptyList()
        val line = whole.line
        // A run-in head can only be split off with section anchors and a known start character.
        if (page.sectionAnchors.isEmpty() || line.startCharIndex < 0) {
            return listOf(line)
        }
        // The larger of the two edges is taken as the top, so the anchor test works whichever way
        // the rectangle is stored.
        val top = maxOf(line.rect.top, line.rect.bottom)
        val cut = runInHeadEnd(
            line.text, top, line.rect.left,
            line.estimatorFontSize, line.faceRuns, page.sectionAnchors,
        ) ?: return listOf(line)
        // First entry whose text starts at or after the cut.
        val at = whole.unitOfEntry.indexOfFirst { it >= cut }
        // The head stops before the gap entries that precede the rest.
        val halves = if (at <= 0) null else run {
            var head = at
            // Stepping back over the gap entries keeps the spaces between the head and the rest
            // out of the head; the rest still starts at the first entry at or after the cut.
            while (head > 0 && entries[head - 1] < 0) head--
            coreLine(entries.copyOfRange(0, head), charactersOf, dropCap, after, leading)?.line to
                coreLine(entries.copyOfRange(at, entries.size), charactersOf, false, after, leading)?.line
        }
        if (halves == null) return listOf(line)
        val (head, rest) = halves
        if (head == null || rest == null) return listOf(line)
        // Split only when both halves read the same as the matching parts of the whole line.
        if (head.text != line.text.substring(0, cut).trimEnd() || rest.text != line.text.substring(cut)) {
            return listOf(line)
        }
        return listOf(
            head.copy(turned = false),
            rest,
        )
    }

    /** Reads the first glyph as a drop cap placed in front of the line that follows it, or null when
     * the cap can not be shown that way. */
    private fun capShownAfter(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
    ): ReadingLine? {
        val at = entries.indexOfFirst { it >= 0 }
        // A glyph that has leading characters of its own is not treated as a cap.
        if (at < 0 || leading?.containsKey(entries[at]) == true) return null
        val cap = (charactersOf.getOrNull(entries[at]) ?: return null).filterNot(page::isHidden)
        val character = cap.minOrNull() ?: return null
        var from = at + 1
        while (from < entries.size && entries[from] < 0) from++
        val similar = coreLine(entries.copyOfRange(from, entries.size), charactersOf, false, after, leading)?.line
            ?: return null
        // The cap character must come at or after the start of the following line in page order,
        // otherwise the cap is not placed in front of it.
        if (similar.startCharIndex < 0 || character < similar.startCharIndex) return null
        val capital = cap.mapNotNull(page::characterText).joinToString("")
        // Only glyphs with positive width and height give the letter box.
        val drawn = cap.filter { styles.right(it) > styles.left(it) && styles.top(it) > styles.bottom(it) }
        if (capital.isEmpty() || drawn.isEmpty()) return null
        val letter = RectF(
            drawn.minOf(styles::left), drawn.maxOf(styles::top),
            drawn.maxOf(styles::right), drawn.minOf(styles::bottom),
        )
        // When the page has no dominant size for the cap, a size is taken from the letter's box.
        val size = page.dominantSize(cap.toIntArray()) ?: nominalSize(letter)
        return DropCaps.withLetterInFront(
            similar,
            LineFragment(letter, size, capital, joinsNext = false),
        )
    }

    /** Reads a line without gap-based spacing; lines running up or down with at least three glyphs
     * are marked as turned. */
    fun coreTurnedLine(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
        direction: Int,
    ): ReadingLine? {
        val read = coreLine(entries, charactersOf, false, after, leading, keepTurned = true) ?: return null
        // Directions 1 and 3 run up or down the page. Fewer than three ordinary glyphs never
        // counts as a turned line.
        val turned = direction == 1 || direction == 3
        if (!turned || read.onGlyphs < 3) return read.line
        return read.line.copy(turned = true)
    }

    /** Reads the given characters as one line, each character as its own entry. */
    fun characterLine(characters: IntArray): ReadingLine? {
        // Each entry indexes its own one-character array, so entry i reads characters[i].
        val entries = IntArray(characters.size) { it }
        val one = Array(characters.size) { intArrayOf(characters[it]) }
        return coreLine(entries, one, dropCap = false, after = null, leading = null, keepTurned = true)?.line
    }

    /**
     * Builds the text and rectangle of one line. Negative entries stand for gaps between glyphs;
     * [leading] and [after] hold extra characters read before and after a glyph's own.
     */
    private fun coreLine(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        dropCap: Boolean,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
        keepTurned: Boolean = false,
    ): CoreRead? {
        val line = CoreLineBuilder(entries.size, upright = !keepTurned)
        var firstGlyph = true
        var previousWasCap = false
        for (at in entries.indices) {
            val glyph = entries[at]
            if (glyph < 0) {
                // A gap right after a drop cap writes no space.
                if (!previousWasCap) line.pendingSpace = true
                continue
            }
            val codes = charactersOf.getOrNull(glyph) ?: continue
            // Only the first non-gap entry that has characters can be the cap. A later entry is
            // never treated as the cap.
            val isCap = dropCap && firstGlyph
            firstGlyph = false
            previousWasCap = isCap
            for (added in leading?.get(glyph) ?: IntArray(0)) {
                if (line.take(at, added, isCap = false, beforeLetters = true)) line.pendingSpace = true
            }
            var whiteSpace = false
            for (character in codes) {
                if (line.take(at, character, isCap, beforeLetters = false)) whiteSpace = true
            }
            if (whiteSpace) line.pendingSpace = true
            for (added in after?.get(glyph) ?: IntArray(0)) {
                if (line.take(at, added, isCap = false, beforeLetters = true)) line.pendingSpace = true
            }
        }
        return line.finish()
    }

    /** The page character standing for a space written between [before] and [after]: the first
     * visible line break or space character between them, else [before]. */
    private fun spaceCharacter(before: Int, after: Int): Int {
        // With no earlier character, the space is attributed to the following one.
        if (before < 0) return after
        // The scan is clamped to the page's character count, so an out-of-range index is never
        // read.
        val stop = minOf(after, page.count)
        for (k in before + 1 until stop) {
            if (page.isHidden(k)) continue
            val unicode = styles.unicode(k)
            // carriage return, line feed or another space character
            if (unicode == 13 || unicode == 10 ||
                CoreGlyphJoin.isSpaceCharacter(unicode)
            ) return k
        }
        return before
    }

    /** One line under construction: its text, the character behind each code unit and its bounds. */
    private inner class CoreLineBuilder(entries: Int, private val upright: Boolean) {
        private val sb = StringBuilder()

        /** Page character for each code unit in [sb]. */
        private val indices = ArrayList<Int>()

        /** Characters read into the line, in reading order. */
        private val order = ArrayList<Int>()

        /** Offset in [sb] where each entry's text starts, or -1 when it wrote none. */
        private val unitOfEntry = IntArray(entries) { -1 }

        /** Whether a space is to be written before the next text. */
        var pendingSpace = false

        private var previous = -1
        private var left = Float.MAX_VALUE
        private var right = -Float.MAX_VALUE
        private var bottom = Float.MAX_VALUE
        private var top = -Float.MAX_VALUE
        private var capLeft = Float.MAX_VALUE
        private var capRight = -Float.MAX_VALUE
        private var lastRight = Float.NaN
        private var lastExtra = false

        /** Number of ordinary glyphs the line is built from. */
        private var onGlyphs = 0

        fun take(entry: Int, c: Int, isCap: Boolean, beforeLetters: Boolean): Boolean {
            val written = sb.length
            val flushed = read(c, isCap, beforeLetters)
            // The entry's text starts past a space written in front of it.
            if (unitOfEntry[entry] < 0 && sb.length > written) {
                // When a pending space is flushed in front of this entry's first text, the offset
                // points past that space. The cut comparison in coreLines depends on this.
                unitOfEntry[entry] = if (sb[written] == ' ') written + 1 else written
            }
            return flushed
        }

        /** Reads one character into the line; returns true when it is whitespace that should be
         * followed by a space. */
        private fun read(c: Int, isCap: Boolean, beforeLetters: Boolean): Boolean {
            val hidden = page.isHidden(c)
            if (hidden) return false
            val visible = styles.right(c) > styles.left(c) && styles.top(c) > styles.bottom(c)
            // Spacing by distance is only measured on upright lines. It applies when an extra
            // character meets a glyph, in either order, and only after something visible has set
            // lastRight.
            if (upright && visible && (beforeLetters || lastExtra) && !lastRight.isNaN()) {
                // A gap wider than 0.15 of the size next to an extra character reads as a space.
                val distance = styles.size(c).takeIf { it > 0 } ?: (styles.top(c) - styles.bottom(c))
                // For example, at size 10 a gap wider than 1.5 reads as a space. With no positive
                // size, the glyph height is used instead.
                if (styles.left(c) - lastRight > distance * 0.15f) pendingSpace = true
            }
            if (visible) {
                // Cap bounds are kept apart, so a drop cap does not stretch the line's top and
                // bottom.
                if (isCap) {
                    capLeft = min(capLeft, styles.left(c))
                    capRight = max(capRight, styles.right(c))
                } else {
                    left = min(left, styles.left(c))
                    right = max(right, styles.right(c))
                    bottom = min(bottom, styles.bottom(c))
                    top = max(top, styles.top(c))
                }
            }
            val substitute = page.readAs[c]
            val unicode = styles.unicode(c)
            when {
                // Unsubstituted whitespace writes nothing. It asks for a space only when it is at
                // or above U+0020, or is a tab; other control characters such as CR or LF are
                // dropped silently.
                substitute == null && (unicode <= 32 || CoreGlyphJoin.isSpaceCharacter(unicode)) -> return unicode >= 32 || unicode == 9
                // An empty substitute removes the character. It neither writes text nor asks for a
                // space.
                substitute == "" -> return false
                substitute == null && unicode == 0xFFFE -> return false
            }
            if (pendingSpace && sb.isNotEmpty()) {
                sb.append(' ')
                // The space is recorded against a visible break or space character lying between
                // the two characters, when there is one.
                indices.add(spaceCharacter(previous, c))
            }
            pendingSpace = false
            val begin = sb.length
            if (substitute != null) sb.append(substitute) else PageCharacters.appendCode(sb, unicode)
            // Every code unit gets its own index, so a surrogate pair or a multi-character
            // substitute maps all of its units to the same character.
            repeat(sb.length - begin) { indices.add(c) }
            order.add(c)
            if (!beforeLetters) onGlyphs++
            previous = c
            if (visible) lastRight = styles.right(c)
            lastExtra = beforeLetters
            return false
        }

        fun finish(): CoreRead? {
            if (sb.isEmpty() || order.isEmpty()) return null
            val draw = sb.toString()
            val face = order.distinct().sorted().toIntArray()
            val positions = order.toIntArray()
            // No ordinary character was visible, so only the cap's horizontal bounds are left to
            // use.
            if (left > right) {
                // No ordinary character was visible: the bounds come from the cap alone.
                left = capLeft
                right = capRight
            }
            // Bottom and top come only from ordinary characters, so a line made of a cap alone is
            // dropped here.
            if (left > right || bottom > top) return null
            // The rectangle keeps PDF orientation: top holds the larger y, and bottom the smaller.
            val rect = RectF(min(left, capLeft), top, max(right, capRight), bottom)
            val marker = page.hyphenMarkerAfter(previous)
            val style = page.styleOf(face)
            val size = style.size
                ?: page.dominantSize(face)
                ?: nominalSize(rect)
            val map = indices.toIntArray()
            // Records only when every code unit maps to a character and the map starts at the first one.
            val records = if (map.size == draw.length && map[0] == face[0]) {
                // Without a hyphen marker, the last character read closes the records.
                LinePdfMap.records(map, marker ?: previous)
            } else null
            val line = page.assembled(
                rect, draw, size, marker != null, face, positions, style, records, emptyList(),
            )
            return CoreRead(line, unitOfEntry, onGlyphs)
        }
    }

    /** A read line with the text offset of each entry and the number of ordinary glyphs in it. */
    private class CoreRead(
        val line: ReadingLine,
        val unitOfEntry: IntArray,
        val onGlyphs: Int,
    )
}
