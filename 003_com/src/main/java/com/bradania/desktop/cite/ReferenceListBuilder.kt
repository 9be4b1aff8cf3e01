package com.bradania.desktop.cite

import android.graphics.RectF
import com.bradania.mendeley.reading.ReferenceEntry
import org.json.JSONObject
import kotlin.math.abs

/**
 * Cuts the references band into individual entries.
 *
 * Lines are first classified column by column: fragments that sit beside the line before them,
 * lines indented from the hang margin, or, where a column has no overhang, lines that follow a
 * vertical gap. Each list style whose marker opens enough lines is then tried in turn, most
 * frequent first and unmarked last; the first style that yields an accepted list wins.
 */
internal class ReferenceListBuilder(
    private val ast: JSONObject,
    private val hyphenBroken: (Int, Int) -> Boolean,
) {
    fun build(): ReferenceLists {
        val all = referenceLines()
        if (all.isEmpty()) return ReferenceLists.EMPTY
        // The first style whose reading yields an accepted list wins.
        val (style, accepted) = stylesOf(all).firstNotNullOfOrNull { s -> cut(all, s).let { d ->
            val kept = if (s == ListStyle.UNMARKED) acceptUnmarked(d) else acceptMarked(d, s)
            if (kept.isEmpty()) null else s to kept
        } } ?: return ReferenceLists.EMPTY

        val entries = arrayListOf<ReferenceListEntry>()
        val spans = arrayListOf<ReferenceSpan>()
        val pageIndexes = HashMap<Int, IntRange>()
        for ((list, run) in accepted) {
            val first = run.lines.first()
            val text = run.text()
            // Group 1 of the marker is the number or alpha label, used as a label only for ALPHA.
            val number = style.marker?.find(text)?.groupValues?.get(1)
            entries += ReferenceListEntry(
                list = list,
                number = if (style == ListStyle.ALPHA) null else number?.toIntOrNull(),
                label = if (style == ListStyle.ALPHA) number else null,
                text = text,
                pageIndex = first.pageIndex,
                rect = first.rect,
                lineRects = run.lines.filter { it.pageIndex == first.pageIndex }.map { it.rect },
                blockId = first.blockId,
                blockOffset = first.blockOffset,
                parsed = ReferenceEntry.parse(first.blockId, text),
            )
            for (line in run.lines) {
                spans += ReferenceSpan(line.pageIndex, line.pdfStart, line.pdfStart + line.text.length)
            }
            val first2 = first.pageIndex
            val last = run.lines.last().pageIndex
            pageIndexes[list] = pageIndexes[list]?.let { IntRange(minOf(it.first, first2), maxOf(it.last, last)) }
                ?: IntRange(first2, last)
        }
        // There is one range per list index from 0 to the highest used; unused indexes get
        // IntRange.EMPTY.
        val pages = (0..(pageIndexes.keys.maxOrNull() ?: -1)).map { pageIndexes[it] ?: IntRange.EMPTY }
        return ReferenceLists(
            entries = entries,
            listPages = pages,
            restarts = if (pages.size > 1) restarts() else emptyList(),
            spans = spans,
        )
    }

    private fun referenceLines(): List<RefLine> {
        val blocks = ast.optJSONArray("blocks") ?: return emptyList()
        var candidates = (0 until blocks.length()).mapNotNull { i ->
            blocks.optJSONObject(i)?.takeIf { it.optString("kind") == "reference" && it.optString("text").isNotBlank() }
                ?.let { it.optInt("readingOrder", i) to it }
        }.sortedBy { it.first }
        // A running head printed on every reference page is not an entry, whatever the producer
        // called it.
        val noise = candidates.groupingBy { it.second.optString("text").trim() }.eachCount()
            .filterValues { it >= 3 }.keys
        candidates = candidates.filterNot { it.second.optString("text").trim() in noise }
        return candidates.flatMap { (order, block) ->
            val map = block.optJSONArray("lineMap") ?: return@flatMap emptyList()
            val text = block.optString("text")
            val quads = block.optJSONArray("quads") ?: return@flatMap emptyList()
            // A block whose line map and quads differ in length cannot pair lines with rects and
            // contributes no lines.
            if (map.length() == 0 || map.length() != quads.length()) return@flatMap emptyList()
            (0 until map.length()).mapNotNull { i ->
                val line = map.getJSONObject(i)
                val quad = quads.getJSONObject(i)
                val start = line.optInt("blockTextOffset")
                // Offsets past the end of the text are clamped. A negative start, or one beyond
                // the text, skips the line.
                val end = (start + line.optInt("utf16Length")).coerceAtMost(text.length)
                if (start < 0 || start > end) return@mapNotNull null
                val tl = quad.getJSONObject("top_left")
                val br = quad.getJSONObject("bottom_right")
                RefLine(
                    blockId = block.optString("id"),
                    blockOrder = order,
                    text = text.substring(start, end),
                    blockOffset = start,
                    pageIndex = line.optInt("pageIndex"),
                    rect = RectF(tl.getDouble("x").toFloat(), tl.getDouble("y").toFloat(),
                        br.getDouble("x").toFloat(), br.getDouble("y").toFloat()),
                    pdfStart = line.optInt("pdfStartIndex"),
                    firstOfBlock = i == 0,
                )
            }.also { analyse(it) }
        }
    }

    /**
     * Splits a block's lines into columns, at a page change or where a line jumps well above the
     * one before it, and analyses each column on its own.
     */
    private fun analyse(lines: List<RefLine>) {
        var start = 0
        for (i in 1..lines.size) {
            val newColumn = i == lines.size || lines[i].pageIndex != lines[i - 1].pageIndex ||
                lines[i].rect.top > lines[i - 1].rect.top + 3f * lineHeight(lines[i - 1])
            if (newColumn) {
                analyseColumn(lines.subList(start, i))
                start = i
            }
        }
    }

    /**
     * The 4-point floor keeps degenerate or inverted rects from shrinking the column-break
     * threshold to zero or below.
     */
    private fun lineHeight(line: RefLine) = (line.rect.top - line.rect.bottom).coerceAtLeast(4f)

    private fun analyseColumn(lines: List<RefLine>) {
        for (k in 1 until lines.size) {
            val prev = lines[k - 1]
            // A line on nearly the same baseline (within 2.5) and further right is a piece of the
            // previous visual line, not a line of its own.
            if (abs(lines[k].rect.top - prev.rect.top) < 2.5f && lines[k].rect.left > prev.rect.left) {
                lines[k].fragment = true
            }
        }
        // Only the lines that are left define the hang margin.
        val real = lines.filterNot { it.fragment }
        if (real.size < 2) return
        val leftMost = real.minOf { it.rect.left }
        val nearHang = real.filter { it.rect.left <= leftMost + MAX_HANG }
        // A small column needs a single supporting line for an indent level, a larger one about 15%.
        val floor = if (nearHang.size < 8) 1 else maxOf(MIN_LIST - 1, nearHang.size * 15 / 100)
        // The deepest indent level that enough lines share is taken as the hang position; if none
        // qualifies it falls back to leftMost, which fails the MIN_HANG test below.
        val hang = nearHang.map { it.rect.left }.sortedDescending()
            .firstOrNull { level -> nearHang.count { abs(it.rect.left - level) <= 2.5f } >= floor } ?: leftMost
        if (hang - leftMost >= MIN_HANG) {
            // Lines within 3 points of the hang count as continuations; the rest open entries.
            // Columns that return early keep indented as null.
            real.forEach { it.indented = it.rect.left >= hang - 3f }
            return
        }
        // No overhang in this column: spacing is the only signal left, and only inside it.
        val pitches = real.zipWithNext { a, b -> a.rect.top - b.rect.top }.filter { it > 0 }.sorted()
        // This is the median of the downward line steps; only positive steps count, because tops
        // decrease down the column.
        val pitch = pitches.getOrNull(pitches.size / 2) ?: return
        // For example, with a pitch of 12, a gap of more than 16.2 between tops marks a new entry.
        for (k in 1 until real.size) real[k].gapAbove = real[k - 1].rect.top - real[k].rect.top > pitch * 1.35f
    }

    private fun stylesOf(lines: List<RefLine>): List<ListStyle> {
        val real = lines.filterNot { it.fragment }
        return ListStyle.entries.filter { it.marker != null }
            .map { style -> style to real.count { it.indented != true && style.marker!!.containsMatchIn(it.text) } }
            .filter { it.second >= MIN_LIST }.sortedByDescending { it.second }.map { it.first } +
            ListStyle.UNMARKED
    }

    /** One candidate entry: the lines cut together so far. */
    private inner class Draft(val lines: MutableList<RefLine> = arrayListOf()) {

        /** The reassembled display text: lines join without a space where they are contiguous in
         *  their block or, across blocks, where the line was hyphen-broken. */
        fun text(): String = buildString {
            lines.forEachIndexed { i, line ->
                if (i > 0) {
                    val prev = lines[i - 1]
                    val joins = if (prev.blockId == line.blockId)
                        // Lines from the same block join directly only when their text offsets are
                        // contiguous.
                        line.blockOffset == prev.blockOffset + prev.text.length
                    else
                        hyphenBroken(prev.pageIndex, prev.pdfStart + prev.text.length)
                    // This avoids doubling a space the previous line already ended with. Runs of
                    // whitespace are collapsed afterwards anyway.
                    if (!joins && !endsWith(' ')) append(' ')
                }
                append(line.text)
            }
        }.replace(WHITESPACE, " ").trim()
    }

    private fun cut(lines: List<RefLine>, style: ListStyle): List<Draft> {
        val out = arrayListOf<Draft>()
        var open: Draft? = null
        for (line in lines) {
            val starts = when {
                line.fragment -> false
                // With a marker, a line opens an entry only if it carries the marker and was not
                // classed as indented.
                style.marker != null -> line.indented != true && style.marker.containsMatchIn(line.text)
                // Where the hang margin was found, being at the margin decides on its own.
                line.indented != null -> line.indented == false
                !line.gapAbove -> line.firstOfBlock &&
                    (open == null || open.endsSentence())
                else -> true
            }
            // Lines inside a block and indented lines continue the open entry; a block's first
            // line does so only while the entry is unfinished.
            val joins = !line.firstOfBlock || line.indented == true || (open != null && !open.endsSentence())
            when {
                starts -> {
                    val draft = Draft()
                    out += draft
                    draft.lines += line
                    open = draft
                }
                // Once an entry reaches MAX_ENTRY_LINES, the next line that would join it closes
                // it instead and is dropped.
                open != null && joins && open.lines.size < MAX_ENTRY_LINES -> open.lines += line
                else -> open = null
            }
        }
        return out
    }

    /** A finished sentence closes the entry: the next unnumbered line then opens a new one. */
    private fun Draft.endsSentence(): Boolean = lines.last().text.trimEnd().lastOrNull()?.let {
        // An empty last line falls through to the null case and counts as a finished sentence.
        it in ".?!)]”\""
    } ?: true

    /** Groups drafts into runs of continuing numbers and keeps runs of at least [MIN_LIST] entries
     *  in which most entries carry a year. */
    private fun acceptMarked(drafts: List<Draft>, style: ListStyle): List<Pair<Int, Draft>> {
        val runs = arrayListOf<MutableList<Draft>>()
        var last = -1
        for (draft in drafts) {
            val number = style.marker!!.find(draft.lines.first().text)?.groupValues?.get(1)?.toIntOrNull()
            // Alpha labels carry no order, so every draft after the first joins one run.
            val continues = if (style == ListStyle.ALPHA) runs.isNotEmpty()
                else number != null && runs.isNotEmpty() && number > last && number - last <= MAX_NUMBER_GAP
            if (continues) runs.last() += draft else runs += mutableListOf(draft)
            // An unparsable number resets last to -1, so the next draft continues only if numbered
            // 1 to 3.
            last = number ?: -1
        }
        // At least 60% of a run's entries must carry a year. In a 5-entry run that means 3, since
        // 3 * 10 >= 5 * 6. Each surviving run gets its own list index.
        return runs.filter { run -> run.size >= MIN_LIST && run.count { YEAR.containsMatchIn(it.text()) } * 10 >= run.size * 6 }
            .flatMapIndexed { index, run -> run.map { index to it } }
    }

    /**
     * An unmarked list has no marker to anchor it, so each entry must look like one on its own: a
     * plausible length, a year and a leading author. Once the list has started, it ends after
     * three consecutive misses.
     */
    private fun acceptUnmarked(drafts: List<Draft>): List<Pair<Int, Draft>> {
        val accepted = arrayListOf<Pair<Int, Draft>>()
        var missed = 0
        for (draft in drafts) {
            val text = draft.text()
            // The 25-character floor keeps short headings and captions out of an unmarked list.
            val isEntry = text.length in 25..MAX_ENTRY_CHARS && YEAR.containsMatchIn(text) &&
                AuthorYear.opensWithAuthor(text)
            if (isEntry) {
                // Unmarked entries all belong to list 0.
                accepted += 0 to draft
                missed = 0
            } else if (accepted.isNotEmpty() && ++missed >= MAX_MISSES) break
        }
        // Fewer than MIN_LIST accepted entries means this reading failed, and the caller moves on.
        return if (accepted.size >= MIN_LIST) accepted else emptyList()
    }

    /** Page positions (0-based) where another extracted section begins, so the list restarts there. */
    private fun restarts(): List<Int> {
        val blocks = ast.optJSONArray("blocks") ?: return emptyList()
        return (0 until blocks.length()).mapNotNull { i ->
            val block = blocks.optJSONObject(i) ?: return@mapNotNull null
            val text = block.optString("text")
            if (!RESTART.containsMatchIn(text.take(40))) return@mapNotNull null
            val page = block.optJSONArray("quads")?.optJSONObject(0)?.optInt("page", 0) ?: return@mapNotNull null
            // Page numbers are read as 1-based and returned 0-based; page 0 or a missing page
            // drops the block.
            page.takeIf { it > 0 }?.let { it - 1 }
        }.distinct().sorted().drop(1)
    }

    private companion object {
        const val MIN_HANG = 4f
        const val MAX_HANG = 80f
        const val MAX_ENTRY_LINES = 30
        const val MAX_ENTRY_CHARS = 2000
        const val MAX_NUMBER_GAP = 3
        const val MIN_LIST = 3
        /** Consecutive non-entries tolerated once an unmarked list has started. */
        const val MAX_MISSES = 3
        val YEAR = Regex("""(?<![0-9])(?:1[89]|20)\d{2}(?![0-9])""")
        val RESTART = Regex("""^\s*(?:abstract\b|1\.?\s+introduction\b)""", RegexOption.IGNORE_CASE)
        val WHITESPACE = Regex("\\s+")
    }
}
