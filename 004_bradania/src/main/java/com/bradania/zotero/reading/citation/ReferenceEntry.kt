package com.bradania.zotero.reading.citation

import java.util.Locale

/**
 * A bibliography block decomposed into the identifiers/metadata we can resolve from.
 * A best-effort parse: fields are absent (null) when they cannot be found confidently,
 * and [isResolvable] tells whether there is enough to look up.
 */
data class ReferenceEntry(
    val blockId: String,
    /** Bracketed/numbered label, when present — matches an in-text `number`. */
    val number: Int?,
    val firstAuthorSurname: String?,
    val year: Int?,
    val title: String?,
    val doi: String?,
    val arxiv: String?,
    val rawText: String,
) {
    /** Whether any identifier or title was found; otherwise there is nothing to resolve. */
    val isResolvable: Boolean get() = doi != null || arxiv != null || title != null

    companion object {
        /**
         * Decompose one bibliography block [text]. Returns null when the block is too
         * short (fewer than 8 code points after trimming) to be a reference entry.
         */
        fun parse(blockId: String, text: String): ReferenceEntry? {
            val raw = text.trim()
            // Counting code points keeps a surrogate pair as one character, so short text in
            // supplementary scripts is judged by visible length.
            if (raw.codePointCount(0, raw.length) < 8) return null
            val number = leadingNumber(raw)
            // Author, year and title are read from the unmarked body so a label such as "12."
            // cannot pass for an initial or a year; identifiers are scanned in the raw text, where
            // the label does no harm.
            val body = if (number != null) stripLeadingMarker(raw) else raw
            return ReferenceEntry(
                blockId = blockId,
                number = number,
                firstAuthorSurname = firstAuthorSurname(body),
                year = year(body),
                title = title(body),
                doi = doi(raw),
                arxiv = arxiv(raw),
                rawText = raw,
            )
        }

        /** A leading `[n]` / `(n)` / `n.` / `n)` label on a bibliography line, or null. */
        fun leadingNumber(text: String): Int? {
            for (pattern in LEADING_NUMBER_PATTERNS) {
                // A pattern whose digits do not convert falls through to the next pattern instead
                // of ending the search.
                val digits = firstCapture(pattern, text) ?: continue
                InTextCitation.asciiInt(digits)?.let { return it }
            }
            return null
        }

        // Only spaces, tabs and Unicode space separators are trimmed; line breaks stay.
        private fun stripLeadingMarker(text: String): String =
            LEADING_MARKER.replace(text, "").trim {
                it == ' ' || it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt()
            }

        /** Normalise a block for identifier scanning: drop soft hyphens and join line breaks. */
        private fun joinedForIdentifiers(text: String): String =
            text.replace("\u00AD", "").replace("\n", "").replace("\r", "")

        /** First DOI, with trailing punctuation trimmed, lower-cased; null when 8 code points or shorter. */
        fun doi(text: String): String? {
            val scan = joinedForIdentifiers(text)
            var match = DOI.find(scan)?.value ?: return null
            // When the match stops right at the slash, the suffix was separated from the
            // prefix by spaces (e.g. a wrapped line). Re-attach the following run of
            // non-whitespace characters, but only when it consists of DOI-suffix characters.
            if (match.endsWith("/")) {
                // A slash-ending match can only come from an empty suffix, so the search restarts
                // at the first occurrence of that same text; with a repeated prefix earlier in the
                // block this may be a different position than the one matched.
                val idx = scan.indexOf(match)
                if (idx >= 0) {
                    val continuation = scan.substring(idx + match.length)
                        .dropWhile { it == ' ' }
                        .takeWhile { !it.isWhitespace() }
                    if (continuation.isNotEmpty() && DOI_TAIL.containsMatchIn(continuation)) {
                        match += continuation
                    }
                }
            }
            // Trim trailing sentence/bracket punctuation that the character class absorbed.
            val trimmed = match.trimEnd { it in ".,;:)]" }
            // The length floor counts the whole token, so a bare prefix such as "10.1234/" (8 code
            // points) yields null, while "10.1234/a" (9) is kept.
            return if (trimmed.codePointCount(0, trimmed.length) > 8) {
                trimmed.lowercase(Locale.ROOT)
            } else {
                null
            }
        }

        /**
         * An arXiv id (new `YYMM.NNNNN(vN)` form first, then the legacy
         * `archive/NNNNNNN` category form), stripped of any `arXiv:`/`v` decoration.
         */
        fun arxiv(text: String): String? {
            val scan = joinedForIdentifiers(text)
            // The new-form id keeps its case (it is digits and a dot), while the legacy category
            // is lower-cased so ids differing only in archive case compare equal.
            firstCapture(ARXIV_NEW, scan)?.let { return it }
            return firstCapture(ARXIV_OLD, scan)?.lowercase(Locale.ROOT)
        }

        fun year(text: String): Int? =
            YEAR.find(text)?.value?.let { InTextCitation.asciiInt(it) }

        /**
         * A best-effort first-author surname. Handles the two common shapes used in
         * bibliographies: `Surname, F.` / `Surname, F. M.` (surname first, comma) and
         * `F. Surname` / `J. K. Surname` (initials first). Other name forms return null.
         */
        fun firstAuthorSurname(text: String): String? =
            firstCapture(SURNAME_FIRST, text) ?: firstCapture(INITIALS_FIRST, text)

        /**
         * The cited work's title, best effort. Prefers a quoted title, then a title that
         * follows the parenthesised year, then whatever sits between the end of the author
         * block and the first full stop. Null when none of these yields a plausible span.
         */
        fun title(text: String): String? {
            // Order matters: a quoted span wins even when a parenthesised year precedes a
            // different sentence.
            firstCapture(QUOTED_TITLE, text)?.let { return clean(it) }
            firstCapture(TITLE_AFTER_YEAR, text)?.let { return clean(it) }
            val end = authorBlockEnd(text) ?: return null
            val stop = SENTENCE_END.find(text.substring(end)) ?: return null
            // When the stop comes first in the rest, the span may be short; clean() rejects
            // anything under 6 code points.
            return clean(text.substring(end, end + stop.range.first))
        }

        /**
         * Index just past the author block. Walks the sentence breaks forward while the
         * few characters just before each one still read as an author lead-in (a single
         * initial or `et al`); the first break that does not is taken as the end of the
         * authors, or, in an initials-first list, the end is just past it when it follows the
         * surname after an initial. Null when the first break already fails that test.
         */
        fun authorBlockEnd(text: String): Int? {
            // Stays null when the first break fails the lead-in test or when the text has no break
            // at all; title() then gives up.
            var end: Int? = null
            // Set when the last open break closed a single initial, so a surname follows it.
            var afterInitial = false
            for (match in BREAK.findAll(text)) {
                // Eight characters are enough to hold "et al" with a separator, e.g. ", et al"
                // before ". ".
                val from = (match.range.first - 8).coerceAtLeast(0)
                val lead = text.substring(from, match.range.first)
                val open = OPEN_BREAK.find(lead)
                if (open != null) {
                    afterInitial = open.groupValues[2].length == 1
                    // Advancing past the break's whitespace makes the title span start at the next
                    // word, not at the space.
                    end = match.range.last + 1
                } else {
                    // In an initials-first list, the break after the last surname closes the list.
                    if (afterInitial && INITIALS_FIRST.containsMatchIn(text)) end = match.range.last + 1
                    break
                }
            }
            return end
        }

        /**
         * Removing "-\n" before collapsing whitespace joins "struc-\nture" into "structure";
         * reversing the order would leave "struc- ture".
         */
        private fun clean(value: String): String? {
            val collapsed = value
                .replace("-\n", "")          // re-join a hyphenated PDF line break
                .replace("\u00AD", "")
                .replace(WHITESPACE_RUN, " ")
                .trim()
                .trim(',', ';', ':')
            return collapsed.takeIf { it.codePointCount(0, it.length) >= 6 }
        }

        /** First capture group of [pattern] in [text], or null when there is no match. */
        private fun firstCapture(pattern: Regex, text: String): String? {
            val match = pattern.find(text) ?: return null
            return match.groups[1]?.value
        }

        /**
         * The third form requires whitespace after "n." so a leading decimal or year like "2019.5"
         * is not read as a label; at most three digits keeps a year out of all three forms.
         */
        private val LEADING_NUMBER_PATTERNS = listOf(
            Regex("^\\[(\\d{1,3})\\]"),
            Regex("^\\((\\d{1,3})\\)"),
            Regex("^(\\d{1,3})[.)]\\s"),
        )

        /** A leading bracketed/numbered marker to strip before parsing the rest. */
        private val LEADING_MARKER =
            Regex("^(\\[\\d{1,3}\\]|\\(\\d{1,3}\\)|\\d{1,3}[.)])\\s*")

        /**
         * A DOI token: the `10.NNNN/` prefix and a suffix that stops at whitespace, a comma,
         * a semicolon, a double quote or an angle bracket. Trailing punctuation is shed by
         * the trim in [doi].
         */
        private val DOI = Regex("10\\.\\d{4,9}/[^\\s,;\"<>]*")

        /**
         * A suffix continuation made only of DOI-suffix characters. Used in [doi] to
         * re-attach a suffix that was separated from its prefix.
         */
        private val DOI_TAIL = Regex("^[^\\s,;\"<>]+$")

        /** New-style ids: `arXiv:2103.14030`, `arXiv: 2103.14030v2`. */
        private val ARXIV_NEW = Regex("(?i)arxiv[:\\s]\\s*(\\d{4}\\.\\d{4,5})(?:v\\d+)?")
        /** Legacy ids: `arXiv:math.GT/9906200`, `arXiv: cond-mat/0102536v1`. */
        private val ARXIV_OLD = Regex("(?i)arxiv[:\\s]\\s*([a-z-]+(?:\\.[A-Za-z]{2})?/\\d{7})(?:v\\d+)?")

        /**
         * The lookarounds stop a year being taken from inside a longer number such as a page range
         * or DOI digits, e.g. 120195 gives no match.
         */
        private val YEAR = Regex("(?<![0-9])(?:19|20)\\d{2}(?![0-9])")
        /**
         * Anchored at the start, so only the first name in the body is considered; the trailing
         * initials are required, which keeps "Title, A." style text only partly out.
         */
        private val SURNAME_FIRST = Regex("^(\\p{Lu}[\\p{L}'’-]{1,})\\s*,\\s*(?:\\p{Lu}\\.\\s*){1,4}")
        private val INITIALS_FIRST = Regex("^(?:\\p{Lu}\\.\\s*){1,4}(\\p{Lu}[\\p{L}'’-]{1,})")
        private val QUOTED_TITLE = Regex("[\"“]([\\s\\S]{6,300}?)[\"”]")
        /**
         * The year may carry a letter suffix such as "(2020a)", and the lazy span ends at the
         * first sentence mark followed by whitespace, so a title needs whitespace after its
         * closing mark.
         */
        private val TITLE_AFTER_YEAR = Regex("\\((?:19|20)\\d{2}[a-z]?\\)\\.?\\s+([\\s\\S]{6,300}?)[.?!]\\s")
        private val SENTENCE_END = Regex("[.?!](\\s|$)")
        /** A full stop, question or exclamation mark followed by whitespace — a potential author-block boundary. */
        private val BREAK = Regex("[.?!]\\s")
        /**
         * Lead-in just before an author-block break that reads as still being authors: a
         * single-letter initial or `et al`. Any longer word at the end of the lead-in
         * does not match.
         */
        private val OPEN_BREAK = Regex(
            "(^|[\\s,;])([\\p{Lu}\\p{Ll}\\p{Lt}]|[Ee][Tt]\\s+[Aa][Ll])$"
        )
        /**
         * Used with replace to fold newlines and tabs inside a title into single spaces.
         */
        private val WHITESPACE_RUN = Regex("\\s+")
    }
}
