package com.bradania.mendeley.pdf

import android.graphics.RectF
import com.bradania.mendeley.core.CoreAssembledLines
import com.bradania.mendeley.core.CorePageGlyphs
import com.bradania.mendeley.reading.SectionAnchor
import java.util.Collections
import java.util.IdentityHashMap

/** Assembles a page's reading lines: the engine's glyph line groups when they
 *  can be read, else the rects probe, and the fallback when the page has no
 *  styles. */
public object CoreLineAssembly {

    public const val EXTRA_WORD_GAP_EM: Float = 0.15f

    /** A page's lines plus whether they came through the glyph join.
     *  [characterGlyphs] is the computed unit→glyph join. */
    public class PageLines(
        public val lines: List<ReadingLine>,
        public val throughCoreGlyphs: Boolean,
        public val characterGlyphs: IntArray?,
    )

    /** Reads the page's lines. Without styles the page goes to [fallback].
     *  [rotation] is probed only once the styles exist, and the unit→glyph
     *  join is kept only when the held glyphs hold units at that rotation. */
    public suspend fun pageLines(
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
        /**
         * Without styles nothing else runs: the rotation is never probed and glyphClip is never
         * called, so both stay lazy for style-less pages.
         */
        if (styles == null) {
            return PageLines(fallback(), throughCoreGlyphs = false, characterGlyphs = null)
        }
        val usable = usable(glyphs)
        val join = usable?.let { CoreGlyphJoin.of(styles, it) }
        // The rotation is read once and used for the whole pass.
        val rot = rotation()
        val characterGlyphs =
            if (join != null && usable != null && CoreGlyphJoin.holdsUnits(usable, rot)) {
                join.glyphOfCharacter
            } else {
                null
            }
        /**
         * reads() is true only when join and usable.lines are non-null, and join exists only when
         * usable does, so the two !! below cannot throw.
         */
        val lines = if (reads(join, usable?.lines, pageIndex)) {
            lines(join!!, usable!!.lines, sectionAnchors, characterGlyphs, pageIndex, rot)
        } else if (rects == null) {
            emptyList()
        } else {
            // When a join exists the probe reuses its hidden and artifact marks, so glyphClip() is
            // only requested when no join could be built.
            ReadingLineMerger(
                join?.let {
                    ProbeLineSource(
                        it.styles,
                        rects,
                        hidden = it.hidden,
                        artifactOfCharacter = it.artifactOfCharacter,
                        sectionAnchors = sectionAnchors,
                        characterGlyphs = characterGlyphs,
                    )
                } ?: ProbeLineSource(
                    styles,
                    rects,
                    glyphClip(),
                    sectionAnchors = sectionAnchors,
                ),
                debug,
            ).lines(pageIndex, rot)
        }
        /**
         * throughCoreGlyphs reports that the join was built, so it is true even when the lines
         * came from the rects probe.
         */
        return PageLines(lines, join != null, characterGlyphs)
    }

    /** Reads the engine's own line groups: turned groups become whole lines
     *  via [CoreLineReader.coreTurnedLine], upright groups are split by
     *  [CoreLineReader.coreLines]. */
    public fun lines(
        join: CoreGlyphJoin,
        assembled: CoreAssembledLines,
        sectionAnchors: List<SectionAnchor>,
        unitGlyphs: IntArray?,
        pageIndex: Int,
        quarterTurns: Int? = null,
    ): List<ReadingLine> {
        val styles = join.styles
        val glyphOf = join.glyphOfCharacter
        val glyphCount = join.glyphs.count
        // The characters placed on each glyph, in character order.
        val counts = IntArray(glyphCount)
        // Glyph indices outside 0 until glyphCount, such as -1 for an unplaced character, are
        // skipped in both passes. The first pass sizes each array exactly. For example, glyphOf
        // [0, 0, 2, -1] with three glyphs gives counts [2, 0, 1], and the second pass fills
        // linesForGlyphs[0] with [0, 1].
        for (g in glyphOf) {
            if (g in 0 until glyphCount) {
                counts[g]++
            }
        }
        val linesForGlyphs = Array(glyphCount) { IntArray(counts[it]) }
        val fill = IntArray(glyphCount)
        for ((c, g) in glyphOf.withIndex()) {
            if (g in 0 until glyphCount) {
                linesForGlyphs[g][fill[g]++] = c
            }
        }
        val reader = CoreLineReader(
            PageCharacters(styles, join.hidden, join.artifactOfCharacter, sectionAnchors, unitGlyphs)
        )
        val extras = glyphless(join, assembled)
        val split = ArrayList<ReadingLine>()
        val turned = ArrayList<ReadingLine>()
        var upsideDown = 0
        for (l in 0 until assembled.count) {
            val glyphs = assembled.glyphs(l)
            val turn = assembled.direction(l)
            // Any nonzero direction is a turned line.
            if (turn != 0) {
                val rebuilt = reader.coreTurnedLine(
                    glyphs, linesForGlyphs, extras.after, extras.leading, turn,
                ) ?: continue
                turned.add(rebuilt)
                // Direction 2 is the half turn, and its count feeds readsHalfTurned below.
                if (turn == 2) {
                    upsideDown++
                }
            } else {
                split.addAll(
                    reader.coreLines(
                        glyphs,
                        linesForGlyphs,
                        assembled.has(l, 8),
                        extras.after,
                        extras.leading,
                    ),
                )
            }
        }
        // Loose characters no engine line took read as lines of their own.
        val inCore = ArrayList<ReadingLine>()
        for (own in extras.alone) {
            reader.characterLine(own)?.let { inCore.add(it) }
        }
        val apart = withoutStamps(split, turned, firstPage = pageIndex == 0, inCore, quarterTurns)
        // A turned page reads in shown order, each line tagged with the
        // rotation; otherwise the upright lines are grouped into rows and the
        // rest merged in by top.
        val turnedSite = quarterTurns != null && (PageLineGeometry.readsTurned(quarterTurns, pieces(split, turned)) ||
            PageLineGeometry.readsHalfTurned(quarterTurns, split.map { piece(it, false) }, upsideDown))
        if (turnedSite) {
            // Split and remaining lines are reordered together, and each one is copied with the
            // page rotation rather than mutated.
            return PageLineGeometry.inShownOrder(split + apart, quarterTurns) { it.rect }
                .map { it.copy(rotationDegrees = quarterTurns) }
        }
        // mergedByTop expects both lists top-first: inRows already yields rows top-first, and the
        // rest is sorted here to match.
        return mergedByTop(inRows(split), apart.sortedByDescending { top(it) })
    }

    /** Characters without a glyph: [after] keyed by the glyph they follow,
     *  [leading] by the glyph they lead, [alone] as runs of their own. */
    private class Glyphless(
        val after: Map<Int, IntArray>,
        val leading: Map<Int, IntArray>,
        val alone: List<IntArray>,
    )

    /** Sorts the visible characters that have no glyph: one whose previous
     *  placed neighbour sits on the next one's line, or whose line it lies
     *  inside, continues that glyph; one inside the next placed neighbour's
     *  line follows the last glyph before it there, or leads the line when
     *  none precedes; the rest form runs of adjacent, vertically overlapping
     *  characters. */
    private fun glyphless(
        join: CoreGlyphJoin,
        assembled: CoreAssembledLines,
    ): Glyphless {
        val styles = join.styles
        val glyphOf = join.glyphOfCharacter
        val hidden = join.hidden

        /**
         * A loose character is unplaced, not hidden, above U+0020, not U+FFFE, neither space nor
         * zero width, and has positive width and height, with top above bottom.
         */
        val loose = (0 until styles.count).filter { c ->
            if (glyphOf[c] >= 0 || (hidden != null && hidden[c])) {
                return@filter false
            }
            val u = styles.unicode(c)
            u > 32 && u != 0xFFFE && !CoreGlyphJoin.isSpaceCharacter(u) &&
                !CoreGlyphJoin.isZeroWidth(u) &&
                styles.right(c) > styles.left(c) && styles.top(c) > styles.bottom(c)
        }
        if (loose.isEmpty()) {
            return Glyphless(emptyMap(), emptyMap(), emptyList())
        }

        // Each placed glyph's engine line, so a companion can see which line
        // its neighbours sit on.
        val lines = IntArray(join.glyphs.count) { -1 }
        for (l in 0 until assembled.count) {
            for (g in assembled.glyphs(l)) {
                // Glyphs outside the join's range are ignored, and a glyph listed in several
                // groups keeps the last group's index.
                if (g in lines.indices) {
                    lines[g] = l
                }
            }
        }
        val after = HashMap<Int, MutableList<Int>>()
        val leading = HashMap<Int, MutableList<Int>>()
        val alone = ArrayList<MutableList<Int>>()
        for (c in loose) {
            // Neighbours are the nearest placed, visible characters in character order, not in
            // position.
            val left = (c - 1 downTo 0).firstOrNull { placed(glyphOf, hidden, it) }?.let { glyphOf[it] }
            val right = (c + 1 until styles.count).firstOrNull { placed(glyphOf, hidden, it) }?.let { glyphOf[it] }
            val leftLine = left?.let { i -> lines.getOrElse(i) { -1 } } ?: -1
            val rightLine = right?.let { i -> lines.getOrElse(i) { -1 } } ?: -1
            when {
                // A left neighbour on a known line wins whenever both neighbours share that line
                // or the character lies within that line's box.
                leftLine >= 0 && (leftLine == rightLine ||
                    inside(styles, assembled, leftLine, c)) -> after.getOrPut(left!!) { ArrayList() }.add(c)
                // Inside the next glyph's line: attach to the nearest glyph
                // before it there, or lead the line.
                rightLine >= 0 && inside(styles, assembled, rightLine, c) -> {
                    val line = assembled.glyphs(rightLine)
                    // The scan walks back from the right neighbour's slot and takes the first
                    // non-negative glyph entry. When there is none, the character leads the right
                    // neighbour instead.
                    val host = (line.indexOf(right!!) - 1 downTo 0).map { line[it] }
                        .firstOrNull { it >= 0 }
                    if (host != null) {
                        after.getOrPut(host) { ArrayList() }.add(c)
                    } else {
                        leading.getOrPut(right) { ArrayList() }.add(c)
                    }
                }
                else -> {
                    val run = alone.lastOrNull()
                    val last = run?.last()
                    // A run grows only when no placed character lies between its last member and
                    // this one, and their vertical spans overlap. Otherwise a new run starts.
                    if (run != null && last != null &&
                        ((last + 1) until c).none { placed(glyphOf, hidden, it) } &&
                        minOf(styles.top(last), styles.top(c)) > maxOf(styles.bottom(last), styles.bottom(c))
                    ) {
                        run.add(c)
                    } else {
                        alone.add(mutableListOf(c))
                    }
                }
            }
        }
        return Glyphless(
            after.mapValues { it.value.toIntArray() },
            leading.mapValues { it.value.toIntArray() },
            alone.map { it.toIntArray() },
        )
    }

    private fun piece(line: ReadingLine, sideways: Boolean) = LineFragment(
        line.rect, line.fontSize.toFloat(), line.text, line.joinsNext, sideways = sideways,
    )

    /**
     * A turned line counts as a run by its width against its height.
     */
    private fun isRun(line: ReadingLine) =
        MarginStamps.isVerticalRun(line.rect.width(), top(line) - minOf(line.rect.top, line.rect.bottom))

    private fun pieces(lines: List<ReadingLine>, turned: List<ReadingLine>) =
        lines.map { piece(it, false) } + turned.filterNot(::isRun).map { piece(it, true) }

    /** Drops the turned runs that are margin stamps or vertical writing, and
     *  the loose lines centred inside a dropped run. */
    private fun withoutStamps(
        lines: List<ReadingLine>,
        turned: List<ReadingLine>,
        firstPage: Boolean,
        loose: List<ReadingLine>,
        rotation: Int?,
    ): List<ReadingLine> {
        if (turned.isEmpty()) {
            return loose
        }
        val vertical = turned.filter(::isRun)
        if (vertical.isEmpty()) {
            // With no vertical runs, nothing can be a stamp, so all turned lines are kept.
            return turned + loose
        }
        val stamps = PageLineGeometry.marginStamps(
            pieces(lines, turned),
            vertical.map { piece(it, true) },
            firstPage,
            rotation,
        )
        // Dropped runs are tracked by identity.
        val dropped = Collections.newSetFromMap(IdentityHashMap<ReadingLine, Boolean>())
        vertical.forEachIndexed { k, line ->
            if (k in stamps || MarginStamps.isVerticalWriting(line.text)) {
                dropped.add(line)
            }
        }
        // A loose line is removed when its centre falls inside a dropped run's box, edges
        // included.
        return turned.filterNot { it in dropped } + loose.filterNot { line ->
            val x = (line.rect.left + line.rect.right) / 2
            val y = (line.rect.top + line.rect.bottom) / 2
            dropped.any { x >= it.rect.left && x <= it.rect.right && y >= minOf(it.rect.top, it.rect.bottom) && y <= top(it) }
        }
    }

    /** The higher of a line's two vertical edges. */
    private fun top(line: ReadingLine): Float = maxOf(line.rect.top, line.rect.bottom)

    /** Two page-ordered (top-first) line lists, interleaved by top. */
    private fun mergedByTop(
        lines: List<ReadingLine>,
        merged: List<ReadingLine>,
    ): List<ReadingLine> {
        if (merged.isEmpty()) return lines
        if (lines.isEmpty()) return merged
        val out = ArrayList<ReadingLine>(lines.size + merged.size)
        var i = 0
        var j = 0
        while (i < lines.size || j < merged.size) {
            // Take the upright line while its top is no lower than the next
            // merged line's.
            val takeUpright = j >= merged.size || (i < lines.size && top(lines[i]) >= top(merged[j]))
            out.add(
                if (takeUpright) {
                    lines[i++]
                } else {
                    merged[j++]
                },
            )
        }
        return out
    }

    /** Groups upright lines into rows, top first, each row ordered left to
     *  right. A line joins the first row band it shares a row with; the band
     *  grows when the overlap beats half the shorter height. */
    private fun inRows(lines: List<ReadingLine>): List<ReadingLine> {
        if (lines.size < 2) {
            return lines
        }
        val rows = ArrayList<MutableList<ReadingLine>>()
        val bands = ArrayList<RectF>()
        val heights = ArrayList<Float>()
        // Lines are visited top-first, so rows are created in top-down order and the flattened
        // result stays top-first.
        for (line in lines.sortedByDescending(::top)) {
            // Top is the higher edge, bottom the lower.
            val rect = RectF(line.rect.left, maxOf(line.rect.top, line.rect.bottom),
                line.rect.right, minOf(line.rect.top, line.rect.bottom))
            val height = rect.top - rect.bottom
            val row = bands.indices.firstOrNull { PageLineGeometry.sameRow(bands[it], rect, heights[it]) } ?: -1
            if (row < 0) {
                rows.add(mutableListOf(line))
                bands.add(rect)
                heights.add(height)
            } else {
                rows[row].add(line)
                val overlap = PageLineGeometry.overlap(bands[row], rect)
                // The band grows only on a strong overlap. For example, with heights 10 and 8, an
                // overlap of 5 beats 4 and the band becomes their union, while an overlap of 3
                // adds the line without widening the band.
                if (overlap > minOf(height, heights[row]) * 0.5f) {
                    bands[row] = PageLineGeometry.union(bands[row], rect)
                    heights[row] = kotlin.math.max(heights[row], height)
                }
            }
        }
        // Within a row, lines are ordered by their left edge alone.
        return rows.flatMap { row -> row.sortedBy { it.rect.left } }
    }

    private fun placed(glyphOf: IntArray, hidden: BooleanArray?, c: Int) =
        glyphOf[c] >= 0 && (hidden == null || !hidden[c])

    private fun inside(styles: CharStyles, assembled: CoreAssembledLines, l: Int, c: Int): Boolean {
        // The margin is the font size, or the character's own height when no positive size is
        // given.
        val grow = styles.size(c).takeIf { it > 0f }?.toDouble()
            ?: (styles.top(c) - styles.bottom(c)).toDouble()
        val x = (styles.left(c) + styles.right(c)) / 2.0
        val y = (styles.top(c) + styles.bottom(c)) / 2.0
        // The test uses the character's centre against the line's bounds widened by that margin on
        // every side.
        return x >= assembled.minX(l) - grow && x <= assembled.maxX(l) + grow &&
            y >= assembled.minY(l) - grow && y <= assembled.maxY(l) + grow
    }

    /** Whether the page's words should be read off the engine glyph join. */
    public fun reads(
        join: CoreGlyphJoin?,
        assembled: CoreAssembledLines?,
        pageIndex: Int,
    ): Boolean = join != null && assembled != null && !assembled.truncated && assembled.page == pageIndex

    /** The page's glyphs, or null when the engine cut them off. */
    public fun usable(
        glyphs: CorePageGlyphs?,
    ): CorePageGlyphs? = glyphs?.takeIf { !it.truncated }
}
