/*
 * Pure helpers the reading surface uses over its spans: which items show as text, how a selection
 * copies, which PDF pages it covers, how a quote is formatted, and which word a click lands in.
 * copyText and pages both take the selected spans in order. pages maps the spans through their
 * source blocks, and its result feeds citation along with the page labels. No state is kept
 * between calls.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem
import com.bradania.desktop.reader.PageLabels
import com.bradania.zotero.reading.SourceBlock
import java.text.BreakIterator

/** The reading surface's pure transformations over its spans, kept apart from the Compose state
 * that drives them so each rule — copy, citation, and word selection — is checkable on its own. */
object ReadingText {
    /** Whether `item` carries text worth showing in the column: any kind but a figure, table, or
     * equation, and only when it has text. */
    fun isText(item: ReadingItem): Boolean {
        // These kinds are excluded even when they carry text.
        if (item.type == "figure" || item.type == "table" || item.type == "equation") return false
        // A null or empty text is rejected, and ReadingSearch.searchable relies on this when it
        // dereferences text with !!.
        return !item.text.isNullOrEmpty()
    }

    /** Joins the spans a selection covers back into the text a copy should carry. Adjacent items are
     * separated by a blank line unless one carries a sentence across into the next, in which case it
     * rejoins flowing. */
    fun copyText(spans: List<ReadingSpan>): String =
        buildString {
            // Each separator depends only on the current span and the one before it, so the order
            // of spans matters; an empty list yields an empty string.
            spans.forEachIndexed { index, span ->
                if (index > 0) {
                    val previous = spans[index - 1]
                    // A reference is an entry of its own, so adjacent references take a single line break.
                    val separator = when {
                        // Checked before the reference rule, so a sentence running across two
                        // adjacent references still rejoins with a space.
                        previous.itemIndex + 1 == span.itemIndex && previous.item.continuesIntoNext -> " "
                        // Example: if item 4 continues into next and the span is item 5, they join
                        // with a space. Two adjacent references that don't continue get one
                        // newline. Everything else gets a blank line, including a continuing item
                        // followed by a non-consecutive one.
                        previous.item.type == "reference" && span.item.type == "reference" -> "\n"
                        else -> "\n\n"
                    }
                    append(separator)
                }
                // Must agree with the flowing-space rule above, so the joined item's leading
                // whitespace doesn't double the single space.
                val joinsFlow = index > 0 &&
                    spans[index - 1].itemIndex + 1 == span.itemIndex &&
                    spans[index - 1].item.continuesIntoNext
                append(if (joinsFlow) span.text.trimStart() else span.text)
            }
        }

    /** The zero-based pages a quote's source spans run across, ascending and free of duplicates. */
    fun pages(
        spans: List<ReadingSpan>,
        sources: Map<String, SourceBlock>,
    ): List<Int> =
        spans
            .flatMap { span ->
                sources[span.item.sourceBlockId]?.pdfRanges(span.start, span.end)?.map { it.first }
                    ?.takeIf { it.isNotEmpty() } ?: listOf(span.item.sourcePage - 1)
            }
            .distinct()
            .sorted()

    /** A quote ready to paste, with the citation appended when a page is known: the text in quotation
     * marks, then the page label(s) in parentheses. */
    fun citation(
        text: String,
        pages: List<Int>,
        labels: PageLabels = PageLabels.NONE,
    ): String {
        // Surrounding whitespace is dropped so the curly quotes sit against the words.
        val body = "“${text.trim()}”"
        // With no known label for these pages the quote stands alone, without empty parentheses.
        return labels.citation(pages)?.let { "$body ($it)" } ?: body
    }

    /** The range of the word-iterator segment containing `offset`, for seeding a selection from a
     * double-click. An offset at the end of the text takes the last segment. Empty text has nothing
     * to select, and its range is empty. */
    fun wordAt(
        text: String,
        offset: Int,
    ): IntRange {
        // 0..<0 is an empty range, so the caller selects nothing.
        if (text.isEmpty()) return 0..<0
        // An offset past either end is clamped, so a click beyond the text still selects the
        // nearest segment.
        val position = offset.coerceIn(0, text.length)
        val words = BreakIterator.getWordInstance()
        words.setText(text)
        // Step back from the end of the text so the last segment is found, then take the
        // boundaries on either side of the probe.
        val end = words.following(if (position == text.length) position - 1 else position).let { if (it == BreakIterator.DONE) text.length else it }
        // Example: in "one two" the word boundaries are 0, 3, 4 and 7. Offset 1 gives following 3
        // and preceding 0, so the range is 0..<3. Offset 7 probes 6, giving 4..<7. Offset 3 gives
        // 3..<4, so a click on the space selects the space itself.
        val start = words.preceding(end).let { if (it == BreakIterator.DONE) 0 else it }
        return start..<end
    }
}
