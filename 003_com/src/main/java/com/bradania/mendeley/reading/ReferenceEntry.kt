package com.bradania.mendeley.reading

/**
 * Structured metadata extracted from one bibliography entry's text (typically a
 * single entry like `[2] A. Author, B. Author, et al., “Some Title,” Venue, 2017`).
 *
 * **This is a parser, not ground truth.** Real bibliographies vary widely in
 * formatting (numbered vs author-year, `A. B. Name` vs `Name, A. B`, journal vs
 * conference vs arXiv, multi-line wrapped entries), so it works on best-effort
 * heuristics, extracts only what it can find, and prefers `null` over a guess.
 *
 *  - [blockId] – the block whose text this came from.
 *  - [number] – the leading ordinal (`[2]` → 2) when present.
 *  - [firstAuthorSurname] – the first author's surname heuristic.
 *  - [year] – the four-digit publication year (19xx/20xx) when present.
 *  - [title] – the cited work's title: quoted first, else after the year, else
 *    the first sentence after the author list. Best-effort.
 *  - [doi] – a lower-cased DOI when present.
 *  - [arxiv] – an arXiv identifier when present (new-style `2506.10086` or
 *    old-style `cs/9901001`).
 *  - [rawText] – the original (trimmed) entry text.
 *
 * [parseAll] yields one entry per reference when several are packed into a
 * single block's text, each with its own [blockId].
 */
data class ReferenceEntry(
    val blockId: String,
    val number: Int?,
    val firstAuthorSurname: String?,
    val year: Int?,
    val title: String?,
    val doi: String?,
    val arxiv: String?,
    val rawText: String,
) {
    /** True when this entry carries an anchor to resolve the cited work by: a
     *  DOI, an arXiv ID, or a title. */
    fun isResolvable(): Boolean = doi != null || arxiv != null || title != null

    companion object {
        // A whitespace-led bracketed ordinal (" [2] A. Author, ") marks several
        // entries packed into one block's text. See [parseAll].
        private val ENTRY_BRACKET = Regex("""(?:^|\s)\[\d{1,3}]\s""")

        // The same packing in a paren-numbered style (" (1) A. Author, ").
        private val ENTRY_PAREN = Regex("""(?:^|\s)\(\d{1,3}\)\s""")

        // A whitespace-led bracket-free ordinal (" 2. A. Author, "). Only accepted
        // when the first marker opens the text, see [entryCuts].
        private val ENTRY_BARE = Regex("""(?:^|\s)\d{1,3}\.\s""")

        /**
         * Parses one entry from [text]; null when the trimmed text is shorter than
         * 8 characters. Author, year and title are read from the text with its
         * leading ordinal marker removed; DOI and arXiv ID from the whole text.
         */
        fun parse(blockId: String, text: String): ReferenceEntry? {
            val trimmed = text.trim()
            if (trimmed.length < 8) return null
            val number = leadingNumber(trimmed)
            // The ordinal marker is removed only when it parses. This lets the anchored surname
            // patterns reach the first author.
            val body = if (number != null) stripLeadingMarker(trimmed) else trimmed
            return ReferenceEntry(
                blockId, number, firstAuthorSurname(body), year(body), title(body),
                doi(trimmed), arxiv(trimmed), trimmed,
            )
        }

        /**
         * Parses [text] into **one entry per reference** it contains. Usually that is
         * a single entry — the block as-is ([parse]). For a blob that packs several
         * references (whitespace-led ordinal markers: bracketed `[N]`, paren `(N)`,
         * or bare `N.`), it splits on those and parses each segment under a distinct
         * [blockId] suffix (`#0`, `#1`, …), so each packed reference carries its own
         * metadata.
         *
         * A split is only used when its ordinals strictly ascend; the bare-ordinal
         * split additionally requires its first marker to open the text. Otherwise
         * the whole text is parsed as a single entry.
         */
        fun parseAll(blockId: String, text: String): List<ReferenceEntry> {
            // Pick the first marker style that yields ≥2 self-consistent entries
            // (bracket → paren → bare).
            val cuts = entryCuts(text)
            // With fewer than two cuts, the block is parsed as one entry under the unchanged
            // blockId.
            if (cuts.size < 2) return listOfNotNull(parse(blockId, text))
            return cuts.mapIndexedNotNull { i, cut ->
                val end = cuts.getOrNull(i + 1) ?: text.length
                // Each segment runs from its cut to the next cut or to the end of the text. A
                // segment under 8 characters yields no entry, but the indices of the other
                // segments stay as they are.
                parse("$blockId#$i", text.substring(cut, end))
            }
        }

        /**
         * The cut offsets of the first marker style with at least two markers, all
         * carrying a number, in strictly ascending order (and, for bare ordinals,
         * starting at offset 0). Empty when no style qualifies.
         */
        private fun entryCuts(text: String): List<Int> {
            for ((pattern, requireMultipleEntries) in listOf(
                ENTRY_BRACKET to false, ENTRY_PAREN to false, ENTRY_BARE to true,
            )) {
                // Each entry in cuts is a pair of (offset, ordinal). The ordinal is null when the
                // number cannot be parsed.
                val cuts = pattern.findAll(text).map(::cutOf).toList()
                // Only the bare `N.` style must start at offset 0, because years, versions and
                // numbered steps inside one reference also read as " 12. ". The flag name does not
                // describe this check.
                if (cuts.size < 2 || (requireMultipleEntries && cuts.first().first != 0)) continue
                val numbers = cuts.mapNotNull { it.second }
                // Every cut must carry a number, and the numbers must rise strictly. For example,
                // [1] [2] [3] splits into three entries, but [1] [3] [2] or [2] [2] falls back to
                // a single entry.
                if (numbers.size != cuts.size || numbers.zipWithNext().any { (a, b) -> b <= a }) continue
                return cuts.map(Pair<Int, Int?>::first)
            }
            return emptyList()
        }

        // Leading bibliography markers the parser recognises: `[12]`, `(12)`, `12.`,
        // `12)`.
        private val LEADING = listOf(
            Regex("""^\[(\d{1,3})]"""),
            Regex("""^\((\d{1,3})\)"""),
            Regex("""^(\d{1,3})[.)]\s"""),
        )

        /**
         * The leading bibliography ordinal ([LEADING]: `[12]`, `(12)`, `12.`, `12)`),
         * or null when the entry has no number marker.
         */
        fun leadingNumber(text: String): Int? {
            for (re in LEADING) {
                // The first pattern in LEADING that matches wins, so `[N]` is tried before `(N)`,
                // and both before `N.` or `N)`.
                re.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
            }
            return null
        }

        /** The entry body with the leading `[N]` / `(N)` / `N.` / `N)` marker removed. */
        private fun stripLeadingMarker(text: String): String =
            text.replace(Regex("""^(\[\d{1,3}]|\(\d{1,3}\)|\d{1,3}[.)])\s*"""), "").trim()

        /**
         * Soft hyphens and line breaks are dropped so that a DOI or arXiv ID wrapped across lines
         * reads as one token. Spaces are kept, which is why a wrap at the slash is handled
         * separately.
         */
        private fun joinedForIdentifiers(text: String): String =
            text.replace("\u00AD", "").replace("\n", "").replace("\r", "")

        /**
         * Pulls a DOI. When the match ends right at a slash (a DOI wrapped between
         * prefix and suffix), the next whitespace-free token after any spaces is
         * appended if it consists only of DOI characters. Trailing punctuation is
         * trimmed; results of 8 characters or fewer are discarded.
         */
        fun doi(text: String): String? {
            val source = joinedForIdentifiers(text)
            val m = DOI_RE.find(source) ?: return null
            var raw = m.value
            if (raw.endsWith("/")) {
                // This gives the text after the slash, minus leading spaces, up to the next
                // whitespace. For "10.1234/ abc.5." the tail is "abc.5.", and the trim below
                // removes its final dot.
                val tail = source.substring(m.range.last + 1).dropWhile { it == ' ' }
                    .takeWhile { !it.isWhitespace() }
                if (tail.isNotEmpty() && DOI_TAIL.matches(tail)) raw += tail
            }
            raw = raw.trimEnd('.', ',', ';', ':', ')', ']')
            // The length is checked after trimming. A bare prefix such as "10.1234/" is 8
            // characters and is discarded.
            return raw.takeIf { it.length > 8 }?.lowercase()
        }

        /** Pulls an arXiv ID — new-style (`2506.10086`) or old (`cs/9901001`). */
        fun arxiv(text: String): String? {
            val source = joinedForIdentifiers(text)
            // The new-style form is tried first and returned unchanged. Only the old-style form is
            // lower-cased, and a trailing version suffix is dropped in both forms.
            return ARXIV_NEW.find(source)?.groupValues?.getOrNull(1)
                ?: ARXIV_OLD.find(source)?.groupValues?.getOrNull(1)?.lowercase()
        }

        /** Pulls the first four-digit year (19xx/20xx) not adjacent to another digit. */
        fun year(text: String): Int? =
            YEAR_RE.find(text)?.value?.toIntOrNull()

        /**
         * Pulls the first author's surname — the token before a comma introducing
         * initials (`Author, A. …`), else the token after leading initials
         * (`A. Author, …`). Anchored to the start of the text; otherwise null.
         */
        fun firstAuthorSurname(text: String): String? {
            SURNAME_FIRST.find(text)?.groupValues?.getOrNull(1)?.let { return it }
            return INITIALS_FIRST.find(text)?.groupValues?.getOrNull(1)
        }

        /**
         * Best-effort title of the cited work: a quoted span if present, else the
         * text right after a parenthesised year ("Author A. et al. (2017). Title."),
         * else the first sentence that follows the author list. Cleaned of
         * line-break hyphenation and soft hyphens. Null when nothing credible is found.
         */
        fun title(text: String): String? {
            // The order matters. A quoted span is the strongest cue, so it is tried before the
            // year-based pattern, and the author-list walk comes last.
            QUOTED.find(text)?.groupValues?.getOrNull(1)?.let { return clean(it) }
            AFTER_YEAR.find(text)?.groupValues?.getOrNull(1)?.let { return clean(it) }
            return afterAuthorList(text)?.let(::clean)
        }

        // "10.<registrant>/<suffix>" — the suffix is held to DOI-legal characters.
        private val DOI_RE = Regex("""10\.\d{4,9}/[^\s,;"<>]*""")
        private val DOI_TAIL = Regex("""^[^\s,;"<>]+$""")
        private val ARXIV_NEW = Regex("""(?i)arxiv[:\s]\s*(\d{4}\.\d{4,5})(?:v\d+)?""")
        private val ARXIV_OLD = Regex("""(?i)arxiv[:\s]\s*([a-z-]+(?:\.[A-Za-z]{2})?/\d{7})(?:v\d+)?""")
        // 19xx/20xx only, not adjacent to another digit.
        private val YEAR_RE = Regex("""(?<![0-9])(?:19|20)\d{2}(?![0-9])""")
        /**
         * This is anchored at the start and needs a capitalised token, then a comma and one to
         * four initials. For example, "Smith, J. K." yields "Smith".
         */
        private val SURNAME_FIRST = Regex("""^(\p{Lu}[\p{L}'’-]+)\s*,\s*(?:\p{Lu}\.\s*){1,4}""")
        /**
         * This is anchored at the start: one to four initials come before the capitalised surname.
         * For example, "J. K. Smith," yields "Smith".
         */
        private val INITIALS_FIRST = Regex("""^(?:\p{Lu}\.\s*){1,4}(\p{Lu}[\p{L}'’-]+)""")
        // A quoted title: opened by `"` or `“`, closed by `"` or `”`.
        private val QUOTED = Regex("""["“]([\s\S]{6,300}?)["”]""")
        /**
         * Only a parenthesised year followed by a sentence end starts a title here. "Smith A.
         * (2017). Deep nets for X. Venue" yields "Deep nets for X".
         */
        private val AFTER_YEAR = Regex("""\((?:19|20)\d{2}[a-z]?\)\.?\s+([\s\S]{6,300}?)[.?!]\s""")
        private val SENTENCE_END = Regex("""[.?!](\s|$)""")

        private fun afterAuthorList(text: String): String? {
            // Start past the author list, then take up to the first sentence end.
            val start = authorBlockEnd(text) ?: return null
            val rest = text.substring(start)
            val end = SENTENCE_END.find(rest) ?: return null
            // This returns the text up to but not including the terminating punctuation. It is
            // null when no sentence end follows.
            return rest.substring(0, end.range.first)
        }

        /**
         * Sentence breaks walked by [authorBlockEnd]: each break continues the
         * author list while the up-to-8 characters before it end in an initial or
         * `et al`; the walk stops at the first break that doesn't.
         */
        private val BREAK_RE = Regex("""[.?!]\s""")

        // A trailing form that still reads as an open author name at a break:
        // a single-letter initial or `et al`.
        private val STILL_OPEN = Regex("""(?i)(^|[\s,;])(\p{Lu}|et\s+al)$""")

        /** The offset just past the last break that still belongs to the author list, or null. */
        fun authorBlockEnd(text: String): Int? {
            var end: Int? = null
            // Set when the last open break closed a single initial, so a surname follows it.
            var afterInitial = false
            for (m in BREAK_RE.findAll(text)) {
                val dot = m.range.first
                // This looks at up to 8 characters before the break and is clamped at 0 for a
                // break near the start. For "A. Smith, B. Jones. Title." it returns the offset
                // after "Jones. ", because the surname after the last initial closes the list.
                val before = text.substring(maxOf(0, dot - 8), dot)
                // The walk stops at the first break that does not close an initial or `et al`. If
                // the very first break fails this test, the result stays null.
                val open = STILL_OPEN.find(before)
                if (open == null) {
                    // In an initials-first list, the break after the last surname closes the list.
                    if (afterInitial && INITIALS_FIRST.containsMatchIn(text)) end = m.range.last + 1
                    break
                }
                afterInitial = open.groupValues[2].length == 1
                end = m.range.last + 1
            }
            return end
        }

        private fun clean(raw: String): String? {
            var s = raw.replace("-\n", "").replace("\u00AD", "")
            s = WHITESPACE.replace(s, " ").trim()
            // Edge commas, semicolons and colons are trimmed after whitespace is collapsed. A
            // closing dot is kept.
            s = s.trim(',', ';', ':')
            // Anything shorter than 6 characters after cleaning counts as not credible and gives
            // null.
            return s.takeIf { it.length >= 6 }
        }

        private val WHITESPACE = Regex("""\s+""")

        /** The cut offset of one marker [match] and the ordinal it carries. The
         *  cut skips a marker's leading whitespace (it stays with the entry just
         *  ended); the ordinal is the bracket/paren/dot's number or null. */
        private fun cutOf(match: MatchResult): Pair<Int, Int?> {
            // The cut skips one leading whitespace character so that it falls on the marker
            // itself. An offset-0 match has no such lead.
            val lead = if (match.value.first().isWhitespace()) 1 else 0
            return (match.range.first + lead) to
                match.value.trim().trim('[', ']', '(', ')', '.').toIntOrNull()
        }
    }
}
