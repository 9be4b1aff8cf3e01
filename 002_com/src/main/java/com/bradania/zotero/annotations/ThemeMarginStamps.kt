package com.bradania.zotero.annotations

import com.bradania.desktop.companion.NoteOutline

/**
 * Margin stamps attached to the quotations of a note's `<!-- bradania:from -->`
 * fragments. Finds the marked quotations, tells which stamp pages belong to a
 * paper's quotations, and rewrites quotations with given stamps removed.
 * Pure text processing: no IO.
 */
object ThemeMarginStamps {

    /** A marked fragment quotation: its block, its marker, its source. */
    data class Passage(
        /** The 0-based, inclusive line range of the fragment block. */
        val lines: IntRange,
        /** The 0-based line index of the `bradania:from` marker. */
        val markerLine: Int,
        val documentId: String,
        val fileId: String?,
        val page: Int,
    )

    /**
     * The paper a set of stamps belongs to. A [Passage] is only touched when
     * this paper [owns] it.
     */
    data class Paper(
        val documentId: String,
        val fileId: String?,
    ) {
        /**
         * Whether a passage carrying [documentId] / [fileId] refers to this paper.
         * A matching non-empty file id decides at once. With a local document on
         * either side only the document ids are compared; otherwise a passage with
         * its own (different) file id is foreign, and one without is matched on
         * the document id.
         */
        fun owns(documentId: String, fileId: String?): Boolean {
            // A shared non-empty file id wins even when the document ids differ.
            if (!fileId.isNullOrEmpty() && fileId == this.fileId) return true
            val local = documentId.startsWith(LOCAL_PREFIX) || this.documentId.startsWith(LOCAL_PREFIX)
            if (local) return documentId == this.documentId
            // A passage with its own different file id is foreign here, even when its document id
            // matches.
            return fileId.isNullOrEmpty() && documentId == this.documentId
        }
    }

    /** Every marked fragment quotation in [text], with its source. */
    fun passages(text: String): List<Passage> {
        // Cheap check that skips parsing notes with no marker at all.
        if (!text.contains("<!-- bradania:from")) return emptyList()
        return NoteOutline.parse(text).blocks.mapNotNull { block ->
            val source = block.source ?: return@mapNotNull null
            val marker = block.markerLine ?: return@mapNotNull null
            // Blocks without a source or marker are skipped before the kind check, so only fully
            // marked fragments become passages.
            if (block.kind != NoteOutline.Kind.FRAGMENT) return@mapNotNull null
            Passage(
                lines = block.lines,
                markerLine = marker,
                documentId = source.documentId,
                fileId = source.fileId,
                page = source.page,
            )
        }
    }

    /**
     * The stamp pages of [paper]'s quotations in [text]: each quotation that still
     * has enough words contributes its page and the following one.
     */
    fun pages(text: String, passages: List<Passage>, paper: Paper): Set<Int> {
        if (passages.isEmpty()) return emptySet()
        val source = text.split('\n')
        val hot = hashSetOf<Int>()
        for (passage in passages) {
            if (!paper.owns(passage.documentId, passage.fileId)) continue
            val range = quotation(passage, source) ?: continue
            val prose = words(source.subList(range.first, range.last + 1)).first
            // Citation-only or near-empty quotations are skipped.
            if (prose.joinToString("\n").trim().length < 16) continue
            hot.addAll(MarginStampCleanup.withNext(passage.page))
        }
        return hot
    }

    /**
     * [text] with [stamps] removed from the quotations of [paper]'s passages, or
     * `null` when nothing changed. A trailing citation is kept at the end of the
     * rewritten quotation; a quotation left without words is removed.
     */
    fun removing(
        stamps: Collection<String>,
        text: String,
        passages: List<Passage>,
        paper: Paper,
    ): String? {
        if (stamps.isEmpty() || passages.isEmpty()) return null
        val lines = text.split('\n').toMutableList()
        // split keeps a trailing empty element for a final newline, so joining restores it
        // unchanged.
        val terminal = text.endsWith("\n")
        var changed = false
        // Working from the bottom up keeps the line addresses of earlier passages valid.
        for (passage in passages.sortedByDescending { it.lines.first }) {
            if (!paper.owns(passage.documentId, passage.fileId)) continue
            val range = quotation(passage, lines) ?: continue
            val cleaned = cleanedQuotation(lines.subList(range.first, range.last + 1).toList(), stamps)
                ?: continue
            if (cleaned.isEmpty()) withoutQuotation(passage, range, lines, terminal)
            else {
                lines.subList(range.first, range.last + 1).clear()
                lines.addAll(range.first, cleaned)
            }
            changed = true
        }
        // Returns null rather than the same text, so callers can tell that nothing needs saving.
        return if (changed) lines.joinToString("\n") else null
    }

    /**
     * Removes a quotation that has no words left. If the block holds other
     * content, only the quotation and the blank lines after it go; otherwise the
     * whole block goes with its surrounding blank lines, while a terminal newline
     * is kept.
     */
    private fun withoutQuotation(
        passage: Passage,
        quotation: IntRange,
        lines: MutableList<String>,
        terminal: Boolean,
    ) {
        // The block end is clamped because earlier rewrites in this pass may have shortened the
        // list.
        val block = passage.lines.first..minOf(passage.lines.last, lines.lastIndex)
        // Anything else non-blank in the block keeps the block.
        val keeps = block.any { line ->
            line !in quotation && line != passage.markerLine && lines[line].isNotBlank()
        }

        if (keeps) {
            var last = quotation.last
            // Blank lines after the quotation go with it, but the marker line is never consumed
            // even if blank.
            while (last + 1 <= block.last && last + 1 != passage.markerLine && lines[last + 1].isBlank()) last++
            lines.subList(quotation.first, last + 1).clear()
            return
        }

        val finalLine = if (terminal) lines.lastIndex else -1
        var first = block.first
        var last = block.last
        // The terminal newline shows up as a final empty line after split; stopping before it
        // keeps the text ending in a newline.
        while (last + 1 < lines.size && last + 1 != finalLine && lines[last + 1].isBlank()) last++
        if (last == block.last) while (first - 1 >= 0 && lines[first - 1].isBlank()) first--
        lines.subList(first, last + 1).clear()
    }

    private fun quotation(passage: Passage, lines: List<String>): IntRange? {
        // The marker line bounds the search, so only quote lines above the marker count; clamping
        // to the list size keeps a stale marker index in bounds.
        val marker = minOf(passage.markerLine, lines.size)
        val first = (passage.lines.first until marker).firstOrNull { isQuoteLine(lines[it]) }
            ?: return null
        var last = first
        while (last + 1 < marker && isQuoteLine(lines[last + 1])) last++
        return first..last
    }

    /**
     * Combining marks count as words, so text left with only diacritics is kept; an empty string
     * leaves no words.
     */
    fun leavesNoWords(left: String): Boolean =
        left.codePoints().noneMatch { Character.isLetterOrDigit(it) || it.isMark() }

    /**
     * Character.getType returns an Int, while the category constants are Byte, hence the
     * conversion.
     */
    private fun Int.isMark(): Boolean = when (Character.getType(this).toByte()) {
        Character.NON_SPACING_MARK,
        Character.COMBINING_SPACING_MARK,
        Character.ENCLOSING_MARK,
        -> true

        else -> false
    }

    private fun cleanedQuotation(quoted: List<String>, stamps: Collection<String>): List<String>? {
        if (quoted.isEmpty()) return null
        val (visibleQuotation, citation) = words(quoted)
        val cleaned = MarginStampQuotation.removing(stamps, visibleQuotation.joinToString("\n"))
            ?: return null
        // Nothing but punctuation left: the whole quotation goes.
        if (leavesNoWords(cleaned)) return emptyList()
        // Stamp removal can change the number of lines, so the rewritten quotation may be shorter
        // or longer than the original range.
        val lines = cleaned.split('\n').toMutableList()
        citation?.let { macro ->
            val last = lines.last()
            // A citation on a blank last line replaces it instead of leaving a leading space.
            lines[lines.lastIndex] = if (last.isBlank()) macro else "$last $macro"
        }
        // All rewritten lines reuse the first line's indent and marker style, e.g. "  > a" gives
        // prefix "  > "; trimEnd turns a blank line into "  >".
        val prefix = quotePrefix(quoted.first())
        return lines.map { (prefix + it).trimEnd() }
    }

    /** The unquoted lines without a trailing citation, plus that citation if any. */
    private fun words(quoted: List<String>): Pair<List<String>, String?> {
        val content = quoted.map { it.unquoted() }.toMutableList()
        content.lastOrNull()?.let { line ->
            CITATION.find(line)?.let { citation ->
                content[content.lastIndex] = content.last()
                    .substring(0, citation.range.first).trimEnd()
                // Only the last line is checked; the citation is cut from it and returned without
                // its surrounding whitespace.
                return content to citation.groupValues[1]
            }
        }
        return content to null
    }

    /** A trailing citation: `[@key]`, `\cite[...]{key}` or `@key [locator]`. */
    internal val CITATION =
        """\s*(\[@[^\]]*\]|\\cite\w*(?:\[[^\]]*\])?\{[^}]*\}|@[\w:.-]+(?:\s\[[^\]]*\])?)\s*$""".toRegex()

    private fun isQuoteLine(line: String): Boolean = line.trimStart().startsWith(">")

    private fun String.unquoted(): String = trimStart().removePrefix(">").removePrefix(" ")

    private fun quotePrefix(line: String): String {
        val indent = line.takeWhile { it == ' ' || it == '\t' }
        val remainder = line.substring(indent.length)
        // Never true for lines from quotation(), which only takes lines starting with ">" after
        // indentation; this falls back to a plain "> ".
        if (!remainder.startsWith(">")) return "> "
        return "$indent>" + if (remainder.startsWith("> ")) " " else ""
    }

    private const val LOCAL_PREFIX = "local:"
}
