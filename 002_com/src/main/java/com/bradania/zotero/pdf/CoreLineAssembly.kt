package com.bradania.zotero.pdf

import android.graphics.RectF

import com.bradania.zotero.core.CoreAssembledLines
import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.reading.SectionAnchor

import java.util.Collections
import java.util.IdentityHashMap

import kotlin.math.max
import kotlin.math.min

/**
 * Per-page line assembly: when the core holds this page, its assembled lines are turned into
 * [ReadingLine]s; otherwise the renderer boxes are assembled into them.
 */
internal object CoreLineAssembly {
    /** Extra gap between words, in ems. */
    const val EXTRA_WORD_GAP_EM = 0.15f

    /** Whether the core's assembled lines can be read for this page: present, complete and for this page. */
    fun reads(join: CoreGlyphJoin?, assembled: CoreAssembledLines?, pageIndex: Int): Boolean =
        join != null && assembled != null && !assembled.truncated && assembled.page == pageIndex

    fun usable(glyphs: CorePageGlyphs?): CorePageGlyphs? =
        glyphs?.takeIf { !it.truncated }

    /**
     * One page's lines, whether they were read through the core's glyphs ([throughCoreGlyphs]),
     * and the character→glyph mapping they were read with ([characterGlyphs]). The mapping is null
     * when the core's units were not accepted for the page.
     */
    class PageLines(
        val lines: List<ReadingLine>,
        val throughCoreGlyphs: Boolean,
        val characterGlyphs: IntArray?,
    )

    /**
     * Where one page's lines come from. Without [styles] they are the [fallback]'s. With readable
     * core lines for this page they are the core's; otherwise the renderer boxes in [rects] are
     * assembled by a [ReadingLineMerger].
     *
     * [rotation] is fetched only when the core holds glyphs for the page, for
     * [CoreGlyphJoin.holdsUnits] to judge them against. [glyphClip] is fetched only when there is
     * no core join for the page.
     */
    suspend fun pageLines(
        pageIndex: Int,
        glyphs: CorePageGlyphs?,
        styles: CharStyles?,
        rects: FloatArray?,
        rotation: suspend () -> Int?,
        sectionAnchors: List<SectionAnchor>,
        debug: ((String) -> Unit)?,
        glyphClip: suspend () -> IntArray?,
        fallback: suspend () -> List<ReadingLine>,
    ): PageLines {
        if (styles == null) return PageLines(fallback(), false, null)
        val readable = usable(glyphs)
        val join = readable?.let { CoreGlyphJoin.of(styles, it) }
        // The character→glyph mapping is carried only when the core's units hold for the page.
        val characterGlyphs = join?.takeIf {
            // readable is non-null whenever join is, since join is only built from it. rotation()
            // is therefore fetched only when the core holds glyphs for the page.
            CoreGlyphJoin.holdsUnits(readable!!, rotation())
        }?.glyphOfCharacter
        val coreLines = readable?.lines
        val read = if (reads(join, coreLines, pageIndex)) {
            lines(join!!, coreLines!!, sectionAnchors, characterGlyphs, pageIndex)
        } else if (rects == null) {
            // No renderer boxes to assemble and no readable core lines either.
            emptyList()
        } else if (join != null) {
            // The renderer boxes, read with the core's hidden and artifact characters.
            ProbeLineSource(
                join.styles, rects, sectionAnchors = sectionAnchors,
                hiddenCharacters = join.hidden,
                artifactOfCharacter = join.artifactOfCharacter,
                glyphOfCharacter = characterGlyphs,
            ).let { ReadingLineMerger(it, debug) }.lines(pageIndex)
        } else {
            // No core glyphs reached the page: the renderer's glyph mask is used for the boxes.
            val clip = glyphClip()
            ProbeLineSource(styles, rects, clip, sectionAnchors = sectionAnchors)
                .let { ReadingLineMerger(it, debug) }.lines(pageIndex)
        }
        /**
         * throughCoreGlyphs is true whenever a join exists, even when the lines came from renderer
         * boxes. It says whether core glyphs reached the page, not which branch produced the
         * lines.
         */
        return PageLines(read, join != null, characterGlyphs)
    }

    /**
     * One page's core lines turned into reading lines: the horizontal lines grouped in rows, merged
     * by top with the turned lines and the lines opened for glyphless characters, less the margin
     * stamps among those.
     */
    fun lines(
        join: CoreGlyphJoin,
        assembled: CoreAssembledLines,
        sectionAnchors: List<SectionAnchor>,
        unitGlyphs: IntArray?,
        pageIndex: Int,
    ): List<ReadingLine> {
        val styles = join.styles
        val glyphOfCharacter = join.glyphOfCharacter
        val glyphCount = join.glyphs.count
        // Glyph → its characters.
        val sizes = IntArray(glyphCount)
        // Character indices whose glyph is negative or past the glyph count are skipped, so they
        // have no glyph to be grouped under. Counting first lets each glyph's array be allocated
        // at its exact size.
        for (g in glyphOfCharacter) if (g in 0 until glyphCount) sizes[g]++
        val charactersForGlyph = Array(glyphCount) { IntArray(sizes[it]) }
        val filled = IntArray(glyphCount)
        for (c in glyphOfCharacter.indices) {
            val g = glyphOfCharacter[c]
            if (g in 0 until glyphCount) {
                // The characters are filled in index order, so each glyph's characters stay
                // ascending. For example, glyphOfCharacter [0, 1, 0] gives glyph 0 the characters
                // [0, 2].
                charactersForGlyph[g][filled[g]++] = c
            }
        }
        val source = PageCharacters(
            styles, join.hidden, join.artifactOfCharacter, sectionAnchors, unitGlyphs,
        )
        val reader = CoreLineReader(source)
        val loose = glyphless(join, assembled)
        val reading = mutableListOf<ReadingLine>()
        val turned = mutableListOf<ReadingLine>()
        for (line in 0 until assembled.count) {
            val glyphs = assembled.glyphs(line)
            val direction = assembled.direction(line)
            if (direction != 0) {
                reader.coreTurnedLine(
                    glyphs, charactersForGlyph, loose.after, loose.leading, direction
                )?.let(turned::add)
            } else {
                reading.addAll(
                    reader.coreLines(
                        glyphs, charactersForGlyph, assembled.has(line, 8),
                        loose.after, loose.leading,
                    )
                )
            }
        }
        val leaves = loose.alone.mapNotNull { reader.characterLine(it) }
        val apart = withoutStamps(reading, turned, pageIndex == 0, leaves)
        // Both lists must already run top down for mergedByTop to interleave them. The rows from
        // inRows start at the highest band, and the turned and glyphless lines are sorted by
        // descending top here.
        return mergedByTop(inRows(reading), apart.sortedByDescending { top(it) })
    }

    private class Glyphless(
        val after: Map<Int, IntArray>,
        val leading: Map<Int, IntArray>,
        val alone: List<IntArray>,
    )

    /**
     * The visible characters with no glyph, by where they belong: after a placed glyph of a line,
     * leading a line's glyph, or in runs of their own that no line holds.
     */
    private fun glyphless(join: CoreGlyphJoin, coreLines: CoreAssembledLines): Glyphless {
        val styles = join.styles
        val glyphOfCharacter = join.glyphOfCharacter
        val hidden = join.hidden
        val units = (0 until styles.count).filter { c ->
            val unicode = styles.unicode(c)
            // Only visible characters with no glyph are kept. Unicode values up to 32, 0xFFFE,
            // spaces, zero-width characters and boxes with no width or height are excluded. top
            // must exceed bottom, so the coordinates run y-up.
            glyphOfCharacter[c] < 0 && hidden?.get(c) != true &&
                unicode > 32 && unicode != 0xFFFE &&
                !CoreGlyphJoin.isSpaceCharacter(unicode) && !CoreGlyphJoin.isZeroWidth(unicode) &&
                styles.right(c) > styles.left(c) &&
                styles.top(c) > styles.bottom(c)
        }
        if (units.isEmpty()) return Glyphless(emptyMap(), emptyMap(), emptyList())

        val lineOfGlyph = IntArray(join.glyphs.count) { -1 }
        for (line in 0 until coreLines.count) {
            for (glyph in coreLines.glyphs(line)) {
                // getOrNull drops glyph ids outside the join's glyph count instead of throwing. If
                // a glyph appears in several lines, the last line wins.
                lineOfGlyph.getOrNull(glyph)?.let { lineOfGlyph[glyph] = line }
            }
        }

        fun placed(c: Int) = glyphOfCharacter[c] >= 0 && hidden?.get(c) != true

        // Within the line's extent on both axes, grown by the character's size (or its height).
        fun inside(line: Int, c: Int): Boolean {
            // The grow margin is the font size when it is positive, otherwise the character's own
            // box height.
            val grow = (styles.size(c).takeIf { it > 0f } ?: (styles.top(c) - styles.bottom(c))).toDouble()
            val cx = (styles.left(c) + styles.right(c)) / 2.0
            val cy = (styles.top(c) + styles.bottom(c)) / 2.0
            return cx >= coreLines.minX(line) - grow && cx <= coreLines.maxX(line) + grow &&
                cy >= coreLines.minY(line) - grow && cy <= coreLines.maxY(line) + grow
        }

        val after = HashMap<Int, MutableList<Int>>()
        val leading = HashMap<Int, MutableList<Int>>()
        val alone = mutableListOf<MutableList<Int>>()
        for (c in units) {
            // These scans walk outward from c over every character, so each unit costs up to O(n)
            // steps. A hidden character never counts as a neighbour.
            val before = (c - 1 downTo 0).firstOrNull(::placed)?.let { glyphOfCharacter[it] }
            val follow = (c + 1 until styles.count).firstOrNull(::placed)?.let { glyphOfCharacter[it] }
            // A value of -1 means there is no placed neighbour, or that the neighbour's glyph
            // belongs to no assembled line.
            val prevLine = before?.let { lineOfGlyph.getOrElse(it) { -1 } } ?: -1
            val nextLine = follow?.let { lineOfGlyph.getOrElse(it) { -1 } } ?: -1
            // The line before wins when both neighbours share it or the character lies within it;
            // otherwise the next line when it lies within that.
            when {
                // before is non-null here because prevLine >= 0 is only reachable from a found
                // neighbour.
                prevLine >= 0 && (prevLine == nextLine || inside(prevLine, c)) ->
                    after.getOrPut(before!!) { mutableListOf() }.add(c)
                nextLine >= 0 && inside(nextLine, c) -> {
                    // After the nearest glyph ahead of the next one on that line, or else leading it.
                    val entries = coreLines.glyphs(nextLine)
                    // follow must appear in nextLine's glyph list, since nextLine was looked up
                    // from it. Entries below 0 in that list are skipped when looking for the glyph
                    // ahead.
                    val splitsAt = entries.indexOf(follow!!)
                    val splitsWord = (splitsAt - 1 downTo 0)
                        .map { entries[it] }
                        .firstOrNull { it >= 0 }
                    if (splitsWord != null) {
                        after.getOrPut(splitsWord) { mutableListOf() }.add(c)
                    } else {
                        // When no glyph precedes follow on its line, the character is placed
                        // before follow.
                        leading.getOrPut(follow) { mutableListOf() }.add(c)
                    }
                }
                else -> {
                    val group = alone.lastOrNull()
                    val last = group?.last()
                    // Joins the previous run when no placed character lies between them and
                    // their vertical extents overlap.
                    val contiguous = group != null && last != null &&
                        (last + 1 until c).none(::placed) &&
                        minOf(styles.top(last), styles.top(c)) >
                        maxOf(styles.bottom(last), styles.bottom(c))
                    // Only the most recent run is ever extended. A unit that breaks away starts a
                    // new run even if it would fit an earlier one.
                    if (contiguous) group!!.add(c) else alone.add(mutableListOf(c))
                }
            }
        }
        return Glyphless(
            after.mapValues { it.value.toIntArray() },
            leading.mapValues { it.value.toIntArray() }, alone.map { it.toIntArray() },
        )
    }

    /** Top of a line's box, whatever way up the page. */
    internal fun top(line: ReadingLine): Float = max(line.rect.top, line.rect.bottom)

    /**
     * The turned and glyphless lines that stay: turned runs that are margin stamps or vertical
     * writing are dropped, together with the glyphless lines centred inside them.
     */
    private fun withoutStamps(
        lines: List<ReadingLine>, turned: List<ReadingLine>, firstPage: Boolean,
        loose: List<ReadingLine>,
    ): List<ReadingLine> {
        if (turned.isEmpty()) return loose

        fun isRun(line: ReadingLine) = MarginStamps.isVerticalRun(
            line.rect.right - line.rect.left, top(line) - min(line.rect.top, line.rect.bottom),
        )

        fun piece(line: ReadingLine, sideways: Boolean) =
            LineFragment(line.rect, line.fontSize.toFloat(), line.text, line.joinsNext, sideways = sideways)

        val runs = turned.filter(::isRun)
        // Without vertical runs there is nothing to measure stamps against, so every turned and
        // glyphless line is kept.
        if (runs.isEmpty()) return turned + loose
        val pieces = lines.map { piece(it, false) } + turned.filterNot(::isRun).map { piece(it, true) }
        val stamps = PageLineGeometry.marginStamps(pieces, runs.map { piece(it, true) }, firstPage)
        // The set works by identity, so two lines that compare equal are still tracked separately.
        val dropped = Collections.newSetFromMap(IdentityHashMap<ReadingLine, Boolean>())
        for ((k, run) in runs.withIndex()) {
            // k is a run's index among runs, the same order that was handed to marginStamps.
            if (k in stamps || MarginStamps.isVerticalWriting(run.text)) dropped.add(run)
        }

        fun inStamp(line: ReadingLine): Boolean {
            val x = (line.rect.left + line.rect.right) / 2
            val y = (line.rect.top + line.rect.bottom) / 2
            // A glyphless line is dropped only when its centre falls inside a dropped run's box.
            // Touching the box alone does not drop it.
            return dropped.any {
                x >= it.rect.left && x <= it.rect.right &&
                    y >= min(it.rect.top, it.rect.bottom) && y <= top(it)
            }
        }

        return turned.filterNot { it in dropped } + loose.filterNot(::inStamp)
    }

    /** Both lists, each by descending top, interleaved by top; [lines] comes first on a tie. */
    private fun mergedByTop(lines: List<ReadingLine>, merged: List<ReadingLine>): List<ReadingLine> {
        if (merged.isEmpty()) return lines
        if (lines.isEmpty()) return merged
        val out = ArrayList<ReadingLine>(lines.size + merged.size)
        var i = 0
        var j = 0
        while (i < lines.size || j < merged.size) {
            out.add(
                if (j < merged.size && (i >= lines.size || top(lines[i]) < top(merged[j]))) merged[j++]
                else lines[i++]
            )
        }
        return out
    }

    /**
     * Lines grouped into rows by height band, top down, each row read left to right. A row's band
     * grows only by a line that overlaps it by more than half the shorter height.
     */
    private fun inRows(lines: List<ReadingLine>): List<ReadingLine> {
        // With fewer than two lines there is nothing to group, so they are returned as they are,
        // unsorted.
        if (lines.size < 2) return lines

        val rows = ArrayList<MutableList<ReadingLine>>()
        val bands = ArrayList<RectF>()
        val heights = ArrayList<Float>()
        for (line in lines.sortedByDescending { top(it) }) {
            // The rect is normalised so that top is the larger y, which matches the y-up page
            // coordinates.
            val rect = RectF(
                line.rect.left, max(line.rect.top, line.rect.bottom),
                line.rect.right, min(line.rect.top, line.rect.bottom),
            )
            val height = rect.top - rect.bottom
            // A line joins the first row whose band matches, so the order of earlier rows decides
            // any ties.
            val row = bands.indices.indexOfFirst { PageLineGeometry.sameRow(bands[it], rect, heights[it]) }
            if (row < 0) {
                rows.add(mutableListOf(line))
                bands.add(rect)
                heights.add(height)
            } else {
                rows[row].add(line)
                val overlap = PageLineGeometry.overlap(bands[row], rect)
                // For example, with heights 10 and 12 and an overlap of 6, 6 > 5 holds and the
                // band grows. With an overlap of 4 the line joins the row but the band stays as it
                // was.
                if (overlap > min(height, heights[row]) * 0.5f) {
                    bands[row] = PageLineGeometry.union(bands[row], rect)
                    heights[row] = max(heights[row], height)
                }
            }
        }
        // Rows keep the top-down order they were opened in, and each row is then read by its left
        // edge.
        return rows.flatMap { row -> row.sortedBy { it.rect.left } }
    }
}
