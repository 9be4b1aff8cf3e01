package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.mendeley.reading.CaptionLabel

/** Marks the reference list of one document: its entries, boundary headings and promoted lines. */
internal class ReferenceListReader(
    val lines: List<Line>,
    val roles: List<LineRole>,
    val bodySize: Float,
) {
    val count = lines.size
    val inside = BooleanArray(count)
    val boundaryHeadings = ArrayList<Int>()

    /** Boundary lines, and lines taken along with them, that were not already headings. */
    val promoted = ArrayList<Int>()

    /** Pattern text per line, filled on first use. */
    val patternTexts = arrayOfNulls<String>(count)

    /**
     * -1 means not yet computed; 1 and 0 are the cached answers.
     */
    val yearCache = ByteArray(count) { -1 }
    /**
     * -2 means not yet computed and -1 means no label, so any packed label must stay non-negative.
     */
    val labelCache = IntArray(count) { -2 }
    val markerCache = ByteArray(count) { -1 }

    fun patternText(index: Int): String =
        patternTexts[index] ?: DocumentStructureEstimator.entryPatternText(lines[index].text).also { patternTexts[index] = it }

    /** Whether the line's pattern text holds an entry year. */
    fun hasYear(index: Int): Boolean {
        if (yearCache[index] < 0) yearCache[index] = if (ENTRY_YEAR.containsMatchIn(patternText(index))) 1 else 0
        return yearCache[index].toInt() == 1
    }

    fun label(index: Int): EntryLabel? {
        if (labelCache[index] == -2) {
            val found = DocumentStructureEstimator.entryLabel(patternText(index))
            // Packs kind into the high 16 bits and number into the low 16; number must stay within
            // 0..0xFFFF and kind non-negative, or the unpacked label comes out wrong. Kind 2,
            // number 7 caches as 131079.
            labelCache[index] = if (found == null) -1 else (found.kind shl 16) or found.number
        }
        val cached = labelCache[index]
        return if (cached < 0) null else EntryLabel(cached shr 16, cached and 0xFFFF)
    }

    fun showsEntry(index: Int): Boolean {
        if (markerCache[index] < 0) {
            markerCache[index] = if (hasYear(index) || label(index) != null ||
                ENTRY_MARKER.containsMatchIn(patternText(index))
            ) 1 else 0
        }
        return markerCache[index].toInt() == 1
    }

    fun hasInitials(index: Int): Boolean =
        ENTRY_INITIALS.containsMatchIn(patternText(index))

    /** True when the line is nothing but an entry label. */
    fun isLoneEntryLabel(index: Int): Boolean =
        DocumentStructureEstimator.isLoneEntryLabel(lines[index].text)

    /** Whether the line fills most of its column; null when the column width is unknown. */
    fun spansColumn(index: Int): Boolean? {
        val line = lines[index]
        // A line counts as spanning when it reaches 80% of the column; at 400 wide, 320 is enough.
        return if (line.columnWidth > 0f) line.width >= line.columnWidth * 0.8f else null
    }

    /** Up to [limit] line indices from [index] on, skipping page headers and footers. */
    fun textLines(index: Int, including: Boolean, limit: Int): List<Int> {
        val found = mutableListOf<Int>()
        var next = if (including) index else index + 1
        while (next < count && found.size < limit) {
            if (roles[next] != LineRole.HEADER_FOOTER) found += next
            next += 1
        }
        return found
    }

    fun previousTextLine(index: Int): Int? {
        var previous = index - 1
        while (previous >= 0 && roles[previous] == LineRole.HEADER_FOOTER) previous -= 1
        return previous.takeIf { it >= 0 }
    }

    /** Set as a heading — larger than body text, or bold at body size or above. */
    fun isSetAsHeading(line: Line): Boolean =
        line.fontSize >= bodySize * 1.15f || line.isBold && line.fontSize >= bodySize

    /** Whether a label continuing [sequence] turns up within the next 600 lines. */
    fun listGoesOn(index: Int): Boolean {
        val sequence = sequence ?: return false
        // The search stops 600 lines ahead to bound the cost of each check.
        for (next in index until kotlin.math.min(count, index + 600)) {
            if (roles[next] == LineRole.HEADER_FOOTER || roles[next] == LineRole.CAPTION) continue
            val label = label(next) ?: continue
            if (label.kind == sequence.kind && label.number > sequence.number &&
                label.number <= sequence.number + 5
            ) return true
        }
        return false
    }

    /** The label the current run of entries has reached. */
    var sequence: EntryLabel? = null

    /** Font size of the last line that showed an entry. */
    var entrySize: Float? = null

    /** Section number of the heading that opened the list, if any. */
    var listNumber: Int? = null
    var listHeadingSize = 0f

    fun DocumentStructureEstimator.read(): ReferenceList {
        var open = false
        var index = 0
        while (index < count) {
            // Page headers, footers and captions neither open nor close the list.
            if (roles[index] == LineRole.HEADER_FOOTER || roles[index] == LineRole.CAPTION) {
                index += 1
                continue
            }
            if (!open) {
                if (opensList(index)) {
                    open = true
                    // The state is reset for each list, since one document may hold several
                    // reference lists.
                    sequence = null
                    entrySize = null
                    listNumber = sectionNumber(patternText(index))
                    listHeadingSize = lines[index].fontSize
                    boundaryHeadings.add(index)
                    if (roles[index] != LineRole.HEADING) promoted.add(index)
                }
                index += 1
                continue
            }
            val end = endOfList(index)
            if (end.closes) {
                open = false
                if (end.asHeading) takeClosingHeading(index, end.largerThanEntries)
            } else {
                takeEntry(index)
                // Closing leaves the index in place, so the closing line is tested again with the
                // list shut and may reopen a new list at once.
                index += 1
            }
        }
        return ReferenceList(inside.toList(), boundaryHeadings, promoted)
    }

    /** Whether a references heading at [index] opens the list. */
    fun DocumentStructureEstimator.opensList(index: Int): Boolean {
        val line = lines[index]
        if (line.text.length > 60 || !DocumentStructureEstimator.isReferencesHeading(line.text)) return false
        // A table-of-contents row naming the references opens nothing.
        if (isContentsRow(index, lines, roles)) return false
        return when (roles[index]) {
            // As a true heading this is assumed to open the list without further proof.
            LineRole.HEADING -> true
            // A heading set as prose needs the list itself to back it.
            LineRole.PARAGRAPH -> {
                // Hyphenated initials or years count as entry evidence, since author lines often
                // show neither label nor marker.
                fun readsAsEntry(at: Int): Boolean = showsEntry(at) || hasInitials(at)

                fun isWide(at: Int): Boolean =
                    spansColumn(at) ?: (lines[at].text.length >= 40)

                // Takes the next 12 text lines. It needs an entry or lone label among the first
                // three and a wide line there, at least two entry-like lines, and a number of wide
                // lines equal to a third of those taken, clamped to 1..3; with 12 lines that is 3.
                val after = textLines(index, false, 12)
                val first = after.take(3)
                first.any { readsAsEntry(it) || isLoneEntryLabel(it) } &&
                    first.any { isWide(it) } &&
                    after.count { readsAsEntry(it) } >= 2 &&
                    after.count { isWide(it) } >= minOf(
                        3,
                        maxOf(1, after.size / 3),
                    )
            }
            else -> false
        }
    }

    /** Whether the line at [index] closes the open list, and whether it then counts as a heading. */
    fun DocumentStructureEstimator.endOfList(index: Int): ListEnd {
        val line = lines[index]
        val text = patternText(index)
        val previous = previousTextLine(index)
        val onNewPage = previous == null || lines[previous].pageIndex != line.pageIndex
        val otherSize = previous == null || kotlin.math.abs(lines[previous].fontSize - line.fontSize) >= 0.5f
        // A line starts a fresh block when nothing precedes it, it begins a new page, its size
        // differs by half a point or more, or the previous line ended an entry.
        val freshBlock = previous == null || onNewPage || otherSize ||
            DocumentStructureEstimator.endsAnEntry(lines[previous].text)
        val largerThanEntries = entrySize?.let { line.fontSize >= it + 0.5f } == true
        val ownLabel = label(index)
        // The next entry must share the current kind and advance by 1 to 5, so a gap of up to four
        // skipped numbers still counts; from 12, labels 13 to 17 qualify.
        val isNextEntry = ownLabel != null && sequence?.let {
            ownLabel.kind == it.kind && ownLabel.number > it.number && ownLabel.number <= it.number + 5
        } == true
        // A following section, such as 8 after a list opened by heading 7, must also be larger
        // than the entries and within half a point of the list heading's size.
        val isNextSection = listNumber?.let {
            sectionNumber(text) == it + 1
        } == true && largerThanEntries && kotlin.math.abs(line.fontSize - listHeadingSize) < 0.5f
        // Long lines or lines carrying an entry marker never close the list as headings.
        val short = text.length <= 140 && wordCount(text) <= 14 && !DocumentStructureEstimator.showsEntryMarker(text)
        return when {
            short && isNextSection && (roles[index] == LineRole.HEADING || freshBlock) -> ListEnd(true, true, largerThanEntries)
            short && !isNextEntry && DocumentStructureEstimator.opensAppendix(text) && (roles[index] == LineRole.HEADING || freshBlock) -> ListEnd(true, true, largerThanEntries)
            short && ownLabel == null && LETTERED_HEADING.containsMatchIn(CaptionLabel.spaced(text)) &&
                largerThanEntries && (roles[index] == LineRole.HEADING && isSetAsHeading(line) || freshBlock) -> ListEnd(true, true, largerThanEntries)
            // A plain heading closes the list only if no continuing label appears ahead and at
            // most five of the next 40 lines hold a year.
            short && ownLabel == null && roles[index] == LineRole.HEADING && isSetAsHeading(line) &&
                (largerThanEntries || line.isBold || entrySize == null) &&
                !listGoesOn(index) && textLines(index, true, 40).count { hasYear(it) } <= 5 -> ListEnd(true, false, largerThanEntries)
            short && !isNextEntry && ownLabel == null && DocumentStructureEstimator.isBackMatterHeading(text) &&
                !DocumentStructureEstimator.isReferencesHeading(text) &&
                (roles[index] == LineRole.HEADING || freshBlock) -> ListEnd(true, false, largerThanEntries)
            // Prose after a finished entry closes the list when the break is visible and entries
            // do not resume: none in the next ten lines, and among 30 lines at most one, or none
            // when fewer than 30 remain.
            ownLabel == null && !showsEntry(index) && !hasInitials(index) && text.any { it.isLetter() } &&
                !DocumentStructureEstimator.isBracketedLabels(text) && previous != null &&
                DocumentStructureEstimator.endsAnEntry(lines[previous].text) &&
                (onNewPage || otherSize || spansColumn(previous) == false) -> {
                val ahead = textLines(index, true, 30)
                if (ahead.take(10).none { showsEntry(it) } &&
                    ahead.count { showsEntry(it) } <= (if (ahead.size >= 30) 1 else 0) &&
                    !listGoesOn(index)
                ) ListEnd(true, false, largerThanEntries) else ListEnd(false, false, largerThanEntries)
            }
            else -> ListEnd(false, false, largerThanEntries)
        }
    }

    /**
     * Records the closing heading at [index]; a line not yet a heading is promoted together with
     * up to three following paragraph lines of its size that merge with it.
     */
    fun DocumentStructureEstimator.takeClosingHeading(index: Int, largerThanEntries: Boolean) {
        boundaryHeadings.add(index)
        if (roles[index] == LineRole.HEADING) return
        promoted.add(index)
        val line = lines[index]
        var next = index + 1
        // Up to three following lines merge only when the heading is larger than the entries, each
        // is paragraph text within half a point of its size, at most 140 characters long, and
        // mergeable with the line above.
        while (next < count && next <= index + 3 && roles[next] == LineRole.PARAGRAPH &&
            largerThanEntries && kotlin.math.abs(lines[next].fontSize - line.fontSize) < 0.5f &&
            lines[next].text.length <= 140 && canMerge(lines[next], lines[next - 1])
        ) {
            promoted.add(next)
            next += 1
        }
    }

    fun takeEntry(index: Int) {
        inside[index] = true
        // Only lines showing an entry update the entry size, so continuation lines do not shift
        // the size used by the closing checks.
        if (showsEntry(index)) entrySize = lines[index].fontSize
        val label = label(index) ?: return
        val sequence = sequence
        this.sequence = when {
            sequence == null -> EntryLabel(label.kind, label.number)
            // A label that jumps back or out of range leaves the sequence unchanged, so a stray
            // number inside an entry does not reset it.
            label.kind == sequence.kind && label.number > sequence.number && label.number <= sequence.number + 5 ->
                EntryLabel(sequence.kind, label.number)
            else -> sequence
        }
    }
}
