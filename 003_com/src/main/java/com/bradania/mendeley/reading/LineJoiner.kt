package com.bradania.mendeley.reading

/**
 * Joins extracted lines into one document-level string. At every line break it
 * decides whether to insert a separator, keep a line-end hyphen, or drop it.
 * Hyphen decisions consult the [HyphenVocabulary] given at construction.
 */
class LineJoiner(private val vocab: HyphenVocabulary) {

    /** Best-effort document-level join under this class's hyphen policy. */
    fun join(lines: List<DocumentStructureEstimator.Line>): JoinedLines {
        val sb = StringBuilder()
        val offsets = ArrayList<Int>(lines.size)
        val texts = ArrayList<String>(lines.size)  // texts[i] may be shorter than lines[i].text
                                                   // when a hyphen was deleted
        lines.forEachIndexed { i, line ->
            val t = line.text
            if (i == 0) {
                offsets.add(0)
                texts.add(t)
                sb.append(t)
                return@forEachIndexed
            }
            val prev = lines[i - 1]
            val prevText = texts[i - 1]
            val firstLeading = t.takeWhile { !it.isWhitespace() }
            val prevTrailing = prevText.takeLastWhile { !it.isWhitespace() }
            val lastWord = HyphenVocabulary.wordKey(prevTrailing)
            val firstWord = HyphenVocabulary.wordKey(firstLeading)
            if (prev.joinsNext || (lastWord to firstWord) in vocab.joinPairs) {
                // Checked on the builder, not the line text, so an earlier deletion or an appended
                // separator changes the answer.
                val carriesHyphen = sb.isNotEmpty() && sb.last() == '-'
                val shouldKeepHyphen = vocab.keepsHyphen(prevTrailing, firstLeading)
                when (carriesHyphen to shouldKeepHyphen) {
                    true to false -> {
                        sb.deleteCharAt(sb.length - 1)
                        // The stored text of the previous line is trimmed too, so texts[i - 1]
                        // plus its offset still spans exactly what is in the builder.
                        texts[i - 1] = texts[i - 1].dropLast(1)
                    }
                    // Inserts a hyphen the source lacked, so the joined text can be longer than
                    // the raw lines combined.
                    false to true -> sb.append('-')
                    // true,true: the hyphen is already present
                    // false,false: no hyphen
                }
            } else if (isHyphenatedBreak(prevText, t)) {
                // A soft hyphen is never kept; other hyphens follow the vocabulary.
                val keepHyphen = prevText.last() != SOFT_HYPHEN &&
                    vocab.keepsHyphen(prevTrailing, firstLeading)
                // isHyphenatedBreak returned true, so both prevText and the builder end in that
                // hyphen and the last char can be deleted.
                if (!keepHyphen) {
                    // Remove the line-break hyphen at the end of the previous line.
                    sb.deleteCharAt(sb.length - 1)
                    texts[i - 1] = texts[i - 1].dropLast(1)
                }
            } else {
                // Only reached when no hyphen rule applied; the separator goes before the offset
                // is recorded, so offsets point at the line text, not its separator.
                sb.append(DocumentStructureEstimator.joinSeparator(prevText, t))
            }
            // Offset is taken after any hyphen edit and separator, so it is the exact start of t
            // in the final string.
            offsets.add(sb.length)
            texts.add(t)
            sb.append(t)
        }
        return JoinedLines(sb.toString(), texts, offsets)
    }

    /** Alternative join used as a reference to compare against [join]. */
    fun shippedJoin(lines: List<DocumentStructureEstimator.Line>): JoinedLines {
        val sb = StringBuilder()
        val offsets = ArrayList<Int>(lines.size)
        val texts = ArrayList<String>(lines.size)
        lines.forEachIndexed { i, line ->
            val t = line.text
            if (i == 0) {
                offsets.add(0)
                texts.add(t)
                sb.append(t)
                return@forEachIndexed
            }
            val prev = lines[i - 1]
            val prevText = texts[i - 1]
            val firstLeading = t.takeWhile { !it.isWhitespace() }
            val prevTrailing = prevText.takeLastWhile { !it.isWhitespace() }
            val lastWord = HyphenVocabulary.wordKey(prevTrailing)
            val firstWord = HyphenVocabulary.wordKey(firstLeading)
            if (prev.joinsNext || (lastWord to firstWord) in vocab.joinPairs) {
                // Unlike join, any trailing '-' is removed first and then possibly re-added, so a
                // kept hyphen is always U+002D.
                if (sb.isNotEmpty() && sb.last() == '-') {
                    sb.deleteCharAt(sb.length - 1)
                    texts[i - 1] = texts[i - 1].dropLast(1)
                }
                // A hyphen already inside the next word forces keeping, e.g. "self" + "-aware";
                // otherwise it is kept only when the compound is a known hyphen word and not a
                // known plain word.
                val keepHyphen = firstLeading.contains('-') ||
                    (!vocab.plainWords.contains(lastWord + firstWord) &&
                        vocab.hyphenWords.contains(
                            HyphenVocabulary.hyphenKey(prevTrailing) + "-" +
                                HyphenVocabulary.hyphenKey(firstLeading)
                        ))
                if (keepHyphen) sb.append('-')
            } else if (sb.isNotEmpty() && sb.last() == '-' && t.firstOrNull()?.isLowerCase() == true) {
                sb.deleteCharAt(sb.length - 1)
                texts[i - 1] = texts[i - 1].dropLast(1)
            } else {
                sb.append(DocumentStructureEstimator.joinSeparator(prevText, t))
            }
            offsets.add(sb.length)
            texts.add(t)
            sb.append(t)
        }
        return JoinedLines(sb.toString(), texts, offsets)
    }

    /**
     * Builds per-line records describing how [shippedJoin] differs from [joined].
     * Returns null when both texts already match, or on any incomplete or
     * drifting reconstruction.
     */
    fun shippedRecords(
        lines: List<DocumentStructureEstimator.Line>,
        joined: JoinedLines = join(lines),
    ): List<LineJoinBasis.Line>? {
        val shipped = shippedJoin(lines)
        // Equal texts need no records, so null here means "nothing to describe" as well as "cannot
        // describe".
        if (shipped.text == joined.text) return null
        val n = lines.size
        // Both joins add exactly one offset per input line, so this only fails if that
        // one-per-line rule is broken.
        if (joined.offsets.size != n || shipped.offsets.size != n) return null
        val records = ArrayList<LineJoinBasis.Line>(n)
        for (i in 0 until n) {
            val start = joined.offsets[i]
            val end = start + joined.lineTexts[i].length
            val next = if (i + 1 < n) joined.offsets[i + 1] else joined.text.length
            val ns = shipped.offsets[i]
            val nn = if (i + 1 < n) shipped.offsets[i + 1] else shipped.text.length
            // Guards the substring calls below; a negative or reversed range would throw, so a bad
            // reconstruction yields null instead of an exception.
            if (start > end || end > next || next > joined.text.length || ns > nn) return null
            val rule = joined.text.substring(start, end)
            val sep = joined.text.substring(end, next)
            val output = shipped.text.substring(ns, nn)
            var prefix = 0
            // Only a shared prefix is matched: whatever of the rule text follows it becomes a
            // single deletion edit. For rule "co-" and output "co", prefix is 2 and the edit
            // deletes 1 char at 2.
            while (prefix < rule.length && prefix < output.length &&
                rule[prefix] == output[prefix]
            ) prefix++
            val edits = if (prefix < rule.length) {
                listOf(
                    LineJoinBasis.Edit(
                        at = prefix,
                        length = rule.length - prefix,
                        was = "",
                    )
                )
            } else emptyList()
            // The unmatched tail of the shipped slice stands in for the separator; the line's own
            // inserted text is expected to come from this remainder.
            val outputRemainder = output.substring(prefix)
            records += LineJoinBasis.Line(
                offset = start,
                length = rule.length,
                edits = edits,
                // An edit-only divergence leaves the boundary itself exact.
                legacyTail = outputRemainder.takeIf { it != sep },
            )
        }
        val basis = LineJoinBasis.of(joined.text, records) ?: return null
        // Replaying the records over the joined text must reproduce the shipped text exactly; any
        // drift discards all records rather than returning a partial set.
        return records.takeIf { basis.lineJoinText == shipped.text }
    }

    private fun isHyphenatedBreak(
        prevText: String,
        nextText: String,
    ): Boolean {
        val h = prevText.lastOrNull() ?: return false
        if (h != SOFT_HYPHEN && h !in LINE_BREAK_HYPHENS) return false
        // Need a letter directly before the hyphen on the previous line and
        // another letter immediately after the break. Lowercase
        // continuation is required for other hyphens; a soft hyphen
        // is already unambiguous source text.
        val beforeHyphen = prevText.dropLast(1).lastOrNull()
        if (beforeHyphen?.isLetter() != true) return false
        val nextFirst = nextText.firstOrNull() ?: return false
        if (!nextFirst.isLetter()) return false
        // Uppercase after a plain hyphen usually marks a real compound or name, e.g. "Jean-" +
        // "Paul", so the break is kept.
        if (h != SOFT_HYPHEN && !nextFirst.isLowerCase()) return false
        // The hyphen is dropped before taking the token so wordKey sees only the word part.
        val previousToken = prevText.dropLast(1).takeLastWhile { !it.isWhitespace() }
        val nextToken = nextText.takeWhile { !it.isWhitespace() }
        // Tokens with '/', '@' or ':' look like URLs, emails or paths, where removing a hyphen
        // would corrupt the address.
        return !isAddressLike(previousToken) &&
               !isAddressLike(nextToken) &&
               HyphenVocabulary.wordKey(previousToken).isNotEmpty() &&
               HyphenVocabulary.wordKey(nextToken).isNotEmpty()
    }

    private fun isAddressLike(token: CharSequence): Boolean =
        token.any { it == '/' || it == '@' || it == ':' }

    /**
     * What goes between [previous] and [next] where they meet at a line break, by the rules [join]
     * applies to a line that carries no join mark.
     */
    fun lineBoundary(previous: String, next: String): Boundary {
        val firstLeading = firstToken(next)
        val prevTrailing = lastToken(previous)
        if ((HyphenVocabulary.wordKey(prevTrailing) to HyphenVocabulary.wordKey(firstLeading)) in vocab.joinPairs) {
            val keep = vocab.keepsHyphen(prevTrailing, firstLeading)
            return when {
                previous.endsWith('-') -> if (keep) Boundary.KeepHyphen else Boundary.DropHyphen
                // As in join, a hyphen the source lacked is put in when the vocabulary keeps it.
                keep -> Boundary.Separator("-")
                else -> Boundary.Separator("")
            }
        }
        if (isHyphenatedBreak(previous, next)) {
            // A soft hyphen is never kept; other hyphens follow the vocabulary.
            val keep = previous.last() != SOFT_HYPHEN && vocab.keepsHyphen(prevTrailing, firstLeading)
            return if (keep) Boundary.KeepHyphen else Boundary.DropHyphen
        }
        return Boundary.Separator(DocumentStructureEstimator.joinSeparator(previous, next))
    }

    /** The seam at a line break: keep the line-end hyphen, drop it, or put [Separator.text] between. */
    sealed class Boundary {
        object KeepHyphen : Boundary()
        object DropHyphen : Boundary()
        data class Separator(val text: String) : Boundary()
    }

    companion object {
        private const val SOFT_HYPHEN = '\u00AD'

        /** Whether [text] ends in a hyphen a line break may have put there. */
        fun endsInLineBreakHyphen(text: String): Boolean {
            val last = text.lastOrNull() ?: return false
            return last in LINE_BREAK_HYPHENS || last == SOFT_HYPHEN
        }

        /** The last token of [text]: what follows its last whitespace. */
        fun lastToken(text: String): String = text.takeLastWhile { !it.isWhitespace() }

        fun firstToken(text: String): String = text.takeWhile { !it.isWhitespace() }

        /**
         * Dash-like characters treated as line-break hyphens.
         * U+00AD is handled separately.
         */
        private val LINE_BREAK_HYPHENS = setOf(
            '-',         // U+002D HYPHEN-MINUS
            '\u058A',    // ARMENIAN HYPHEN
            '\u1400',    // CANADIAN SYLLABICS HYPHEN
            '\u1806',    // MONGOLIAN TODO SOFT HYPHEN
            '\u2010',    // HYPHEN
            '\u2e17',    // DOUBLE OBLIQUE HYPHEN
            '\u2e1a',    // HYPHEN WITH DIAERESIS
            '\u30a0',    // KATAKANA-HIRAGANA DOUBLE HYPHEN
            '\uFE63',    // SMALL HYPHEN-MINUS
            '\uFF0D',    // FULLWIDTH HYPHEN-MINUS
        )
    }
}
