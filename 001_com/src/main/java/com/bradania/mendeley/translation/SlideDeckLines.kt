package com.bradania.mendeley.translation

import com.bradania.mendeley.pdf.OwnPdfShapeCache
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.reading.SourceBlock
import java.io.File

/**
 * The line facts a slide deck's reading view keeps, per reading block:
 *
 * - [lineStarts]: the block-relative start of every visual line;
 * - [markedLines]: which of those lines open with a drawn leader mark;
 * - [turnedRuns]: ids of blocks on turned pages, grouped into runs by [SlideTurnedParagraphs];
 * - [chainBreaks]: ids of chained paragraphs that open with a drawn mark of their own.
 *
 * A block whose source lines do not match its text simply has no entry.
 */
class SlideDeckLines(
    val lineStarts: Map<String, List<Int>> = emptyMap(),
    val markedLines: Map<String, Set<Int>> = emptyMap(),
    val turnedRuns: List<List<String>> = emptyList(),
    val chainBreaks: Set<String> = emptySet(),
) {
    /**
     * Equality and hash cover all four facts, so two results compare equal only when every map,
     * run and set matches.
     */
    override fun equals(other: Any?): Boolean =
        other is SlideDeckLines &&
            other.lineStarts == lineStarts && other.markedLines == markedLines &&
            other.turnedRuns == turnedRuns && other.chainBreaks == chainBreaks

    override fun hashCode(): Int =
        ((lineStarts.hashCode() * 31 + markedLines.hashCode()) * 31 + turnedRuns.hashCode()) * 31 +
            chainBreaks.hashCode()

    companion object {
        /**
         * The slide deck's line facts, taken from the parsed source blocks. A block
         * that is not a paragraph or heading, has fewer than two lines, or whose text
         * differs from its source keeps no line facts.
         */
        fun of(
            items: List<ReadingItem>,
            sources: Map<String, SourceBlock>,
            geometry: SlideDeckGeometry = SlideDeckGeometry.NONE,
        ): SlideDeckLines {
            val starts = HashMap<String, List<Int>>()
            val marks = HashMap<String, Set<Int>>()
            for (item in items) {
                // Only paragraphs and headings carry line facts; the source must also be one of
                // these kinds.
                if (item.type != "paragraph" &&
                    item.type != "heading"
                ) continue
                val source = sources[item.sourceBlockId] ?: continue
                if ((source.kind != "paragraph" &&
                        source.kind != "heading") ||
                    source.lines.size < 2 || item.text != source.text
                ) continue
                // One start per source line, in source order; a two-line block gives two offsets.
                starts[item.id] = source.lines.map { it.blockTextOffset }
                // Without drawn marks no line can open with one, so the scan is skipped.
                if (geometry.marks.isNotEmpty()) {
                    val opened = source.lines.indices
                        .filter { opensWithMark(geometry, source.lines[it]) }
                        .toSet()
                    // Only two or more marked lines count.
                    if (opened.size >= 2) marks[item.id] = opened
                }
            }
            val chainBreaks = HashSet<String>()
            if (geometry.marks.isNotEmpty()) {
                // Within a chain of connected paragraphs, every paragraph after the
                // first whose first line opens with a mark breaks the chain, provided
                // at least two paragraphs of the chain open with one.
                var index = 0
                while (index < items.size) {
                    if (items[index].type != "paragraph") { index++; continue }
                    var end = index
                    // The bounds check comes after continuesIntoNext, so a last item that
                    // continues still stops the chain at the list's end; a non-paragraph next item
                    // also ends it.
                    while (items[end].continuesIntoNext && end + 1 < items.size &&
                        items[end + 1].type == "paragraph"
                    ) end++
                    if (end > index) {
                        val opened = (index..end).filter { position ->
                            val lines = sources[items[position].sourceBlockId]?.lines
                            lines != null && lines.isNotEmpty() &&
                                opensWithMark(geometry, lines.first())
                        }
                        if (opened.size >= 2) {
                            // The chain's first paragraph never breaks its own chain, even when it
                            // opens with a mark; for marks on positions 3, 5 and 6 of a chain
                            // starting at 3, only the ids at 5 and 6 are added.
                            chainBreaks += opened.filter { it != index }
                                .map { items[it].id }
                        }
                    }
                    // Jumping past the chain means each paragraph belongs to at most one chain and
                    // is checked once.
                    index = end + 1
                }
            }
            // Blocks lying wholly on one turned page are gathered per page, in page
            // order, and grouped into runs.
            val turnedRuns = ArrayList<List<String>>()
            if (geometry.quarters.isNotEmpty()) {
                // A sorted map keeps pages in ascending page index, so runs come out in page order
                // whatever order the items were in.
                val pages = sortedMapOf<
                    Int,
                    MutableList<SlideTurnedParagraphs.Block>,
                    >()
                items.forEachIndexed { position, item ->
                    val source = sources[item.sourceBlockId] ?: return@forEachIndexed
                    if (source.lines.isEmpty()) return@forEachIndexed
                    val onQuarter = source.lines.first().pageIndex
                    if (!geometry.quarters.containsKey(onQuarter)) return@forEachIndexed
                    // A block spilling onto another page is left out of every run, even when it
                    // starts on a turned page.
                    if (source.lines.any { it.pageIndex != onQuarter }) return@forEachIndexed
                    val text = item.text.orEmpty()
                    // A standalone paragraph or heading with letters and unchanged text,
                    // unless its own lines form more than one list item.
                    val swallowed = (item.type == "paragraph" ||
                        item.type == "heading") &&
                        !item.continuesIntoNext &&
                        (position <= 0 || !items[position - 1].continuesIntoNext) &&
                        text.any { it.isLetter() } &&
                        text == source.text &&
                        (starts[item.id]?.let { rowStarts ->
                            SlideListItems.items(
                                text, rowStarts, marks[item.id].orEmpty(),
                            ).size <= 1
                        } ?: true)
                    pages.getOrPut(onQuarter) { mutableListOf() } +=
                        SlideTurnedParagraphs.Block(
                            item.id, text,
                            source.lines.map { line ->
                                geometry.upright(
                                    PdfRect(
                                        line.rect.left,
                                        minOf(line.rect.top, line.rect.bottom),
                                        line.rect.right,
                                        maxOf(line.rect.top, line.rect.bottom),
                                    ),
                                    line.pageIndex,
                                )
                            },
                            opensWithMark(geometry, source.lines.first()),
                            swallowed,
                        )
                }
                // Runs are built per page, so no run ever spans two turned pages.
                pages.values.forEach {
                    turnedRuns += SlideTurnedParagraphs.runs(it)
                }
            }
            return SlideDeckLines(starts, marks, turnedRuns, chainBreaks)
        }

        /** The slide deck's line facts, with the source blocks parsed from the item's source AST. */
        fun of(
            items: List<ReadingItem>,
            astJson: String,
            geometry: SlideDeckGeometry = SlideDeckGeometry.NONE,
        ): SlideDeckLines = of(items, SourceBlock.parseAll(astJson), geometry)

        /**
         * The whole deck's line facts, or null when there is no file or the file does
         * not read as slides. The source blocks are read only for slide files.
         */
        suspend fun forFile(
            file: File?,
            items: List<ReadingItem>,
            sources: () -> Map<String, SourceBlock>,
        ): SlideDeckLines? {
            val slides = file ?: return null
            // Geometry is read and sources are built only once the file reads as slides; otherwise
            // the sources function is never called.
            if (!OwnPdfShapeCache.readsAsSlides(slides)) return null
            return of(items, sources(), SlideDeckGeometry.of(slides))
        }

        /** A line opens with a mark when a drawn mark on its page opens its upright box. */
        private fun opensWithMark(
            geometry: SlideDeckGeometry,
            line: SourceBlock.SourceLine,
        ): Boolean {
            // Top and bottom are ordered by min and max so the box is the same whichever way the
            // source stores its vertical edges.
            val rect = PdfRect(
                line.rect.left,
                minOf(line.rect.top, line.rect.bottom),
                line.rect.right, maxOf(line.rect.top, line.rect.bottom),
            )
            val box = geometry.upright(rect, line.pageIndex)
            // Marks are compared only with marks on the line's own page, and both sides are turned
            // upright by that page first.
            return geometry.marks[line.pageIndex].orEmpty().any {
                SlideDrawnMarks.opens(box, geometry.upright(it, line.pageIndex))
            }
        }
    }
}
