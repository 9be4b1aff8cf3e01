package com.bradania.mendeley.reading

import java.text.BreakIterator
import java.util.Locale

/**
 * The read-aloud script: contiguous runs of text blocks cut into sentences.
 *
 * Sentences cross block boundaries: a block that continues into the next is
 * joined with it, so the script reads as prose instead of one fragment per
 * region. Each sentence keeps the span of every block piece it came from, which
 * is how highlighting still works after the join.
 */
object ReadAloudScript {

    /**
     * Final tokens after which a period does NOT end the sentence.
     */
    private val nonTerminal = setOf(
        // Reference machinery.
        "al.", "fig.", "figs.", "eq.", "eqs.", "ref.", "refs.",
        // Latin and other shorthand.
        "e.g.", "i.e.", "cf.", "vs.", "approx.", "no.", "vol.", "pp.", "sec.", "ch.", "tab.",
        // Honorifics.
        "dr.", "mr.", "ms.",
    )

    /**
     * Parenthesized author-year citations such as "(Name, 2020; Other et al., 2019a)".
     * Built from \p{Lu}/\p{Lo} rather than A–Z so that names in scripts without
     * case match too, and names may be followed by 等, ら or 他 (et al.).
     * Full-width parentheses and semicolons are accepted as well.
     */
    private val authorYear: Regex = run {
        // A name must start with an uppercase or caseless letter, which keeps ordinary lowercase
        // parentheticals like "(see 2020)" from matching.
        val capName = "[\\p{Lu}\\p{Lo}][\\p{L}'’\\-]*"
        val name =
            "$capName(?:\\s+(?:et\\s+al\\.?|and|&|und|y|et|$capName|等|ら|他))*"
        // Years from 1600 to 2099, with an optional lowercase suffix such as 2019a.
        val year = "(?:1[6-9]|20)\\d{2}[a-z]?"
        val item =
            "(?:e\\.g\\.,?\\s*|see\\s+|cf\\.\\s*)?$name,?\\s*$year" +
                "(?:,\\s*$year)*(?:,\\s*(?:p|pp)\\.\\s*[\\d–-]+)?"
        Regex("[(（]\\s*$item(?:\\s*[;；]\\s*$item)*\\s*[)）]")
    }

    /**
     * Builds the script from the blocks to read.
     */
    fun sentences(
        blocks: List<ReadAloudBlock>,
        locale: Locale = Locale.getDefault(),
    ): List<ReadAloudSentence> {
        val out = mutableListOf<ReadAloudSentence>()
        var paragraph = 0
        var i = 0
        while (i < blocks.size) {
            val head = blocks[i]
            val headText = head.text
            if (!isRead(head.type) || headText == null || headText.isBlank()) {
                i++; continue
            }

            // A unit is one block, or this block plus its continuation into the
            // next blocks of the same type.
            val parts = mutableListOf(head.id to headText)
            var last = head
            // Only blocks of the head's type are joined, and a null-text block stops the chain
            // even when the flag says it continues.
            while (last.continuesIntoNext && i + 1 < blocks.size &&
                blocks[i + 1].type == head.type && blocks[i + 1].text != null
            ) {
                i++
                last = blocks[i]
                parts += last.id to last.text!!
            }

            val before = out.size
            val sentences = cutSentences(parts, wholeUnit = head.type == "heading", locale = locale)
            for (s in sentences) {
                // Indexes are assigned here, in output order, because cutSentences only sees one
                // unit and returns every sentence with index 0.
                out += s.copy(index = out.size, paragraph = paragraph)
            }
            // A unit that yields no sentence does not use up a paragraph number, so paragraph
            // numbers stay contiguous.
            if (out.size > before) paragraph++
            i++
        }
        return out
    }

    /** Block types that contribute to the script. Anything else is skipped whole. */
    fun isRead(type: String): Boolean = type == "heading" || type == "paragraph"

    /**
     * The language a document is written in, from its own prose.
     *
     * Null means there was nothing language-shaped to read (numerals only).
     */
    fun dominantLanguage(sentences: List<ReadAloudSentence>): String? {
        // Cap the sample; a whole body can run to tens of thousands of characters.
        val sample = StringBuilder()
        for (s in sentences) {
            sample.append(s.spoken).append(' ')
            // The cap is checked after each append, so the sample can run past 3,000 by up to one
            // sentence.
            if (sample.length > 3_000) break
        }
        return languageOf(sample.toString())
    }

    /**
     * Flags sentences written in a language other than the document's own, so they
     * can be routed to that sentence's own language.
     */
    fun assignLanguages(
        sentences: List<ReadAloudSentence>,
        document: String?,
    ): List<ReadAloudSentence> {
        if (document == null) return sentences
        return sentences.map { s ->
            // Short sentences are too little to identify a language from.
            if (s.spoken.length < 40) return@map s
            val own = languageOf(s.spoken) ?: return@map s
            // The language is set only when it differs from the document's, so null keeps its
            // meaning of "same as the document".
            if (own == document) s else s.copy(language = own)
        }
    }

    /**
     * Guesses a language from the scripts the text is written in; null when it has
     * neither Latin nor CJK letters.
     */
    internal fun languageOf(text: CharSequence): String? {
        var kana = 0; var han = 0; var hangul = 0; var latin = 0
        var i = 0
        while (i < text.length) {
            val c = Character.codePointAt(text, i)
            when {
                c in 0x3040 until 0x3100 -> kana++      // ひらがな + カタカナ
                c in 0x4E00 until 0xA000 -> han++       // 漢字
                c in 0x3400 until 0x4DC0 -> han++       // 漢字 ext A
                c in 0xAC00 until 0xD7B0 -> hangul++    // 한글
                Character.isLetter(c) && c < 0x250 -> latin++
            }
            // The step is by code point, so a supplementary character counts once and its
            // surrogate halves are never tested apart.
            i += Character.charCount(c)
        }
        val cjk = kana + han + hangul
        return when {
            cjk == 0 && latin == 0 -> null                     // numerals, punctuation
            // Latin must outnumber CJK letters more than three to one. Thirty Latin letters
            // against ten kanji gives "en", while thirty against eleven falls through to the CJK
            // rules.
            latin > cjk * 3 -> "en"                            // Latin clearly wins
            // Any kana at all makes the text Japanese, even when han outnumbers it, because han
            // alone cannot tell Japanese from Chinese.
            kana > 0 -> "ja"                                   // kana is Japanese
            hangul > han -> "ko"
            han > 0 -> "zh"
            else -> "en"
        }
    }

    private fun cutSentences(
        parts: List<Pair<String, String>>,
        wholeUnit: Boolean,
        locale: Locale,
    ): List<ReadAloudSentence> {
        // Join the pieces, remembering where each began in the join.
        val joined = StringBuilder()
        val starts = ArrayList<Int>(parts.size)
        for ((idx, part) in parts.withIndex()) {
            // A single space stands in for the block boundary, so words at the end of one block
            // and the start of the next do not run together.
            if (idx > 0) joined.append(' ')
            starts += joined.length
            joined.append(part.second)
        }
        val text = joined.toString()
        // Citation ranges are found once over the whole joined unit, so a citation that crosses a
        // block boundary is still removed from every sentence it touches.
        val skipped = skippedRanges(text)

        val ranges = if (wholeUnit) {
            // A heading is kept as one range even when it contains a period, so it is never cut
            // into sentences.
            listOf(text.indices)
        } else {
            val it = BreakIterator.getSentenceInstance(locale)
            it.setText(text)
            val raw = mutableListOf<IntRange>()
            var s = it.first()
            var e = it.next()
            while (e != BreakIterator.DONE) {
                raw += s until e
                s = e
                e = it.next()
            }
            mergeAbbreviationBreaks(raw, text)
        }

        val out = mutableListOf<ReadAloudSentence>()
        for (r0 in ranges) {
            val r = trimmed(r0, text)
            if (r.isEmpty()) continue

            val spoken = spokenText(text, r, skipped)
            // Ranges with no letters left after citations are stripped, such as a lone number or a
            // citation on its own, are dropped along with bare links.
            if (spoken.none(Character::isLetter) || isBareLink(spoken)) continue

            // Each piece is clipped to the sentence range and stored relative to its own block.
            // With pieces "Ab" at 0 and "cd" at 3, a sentence over 1..3 gives spans (first, 1, 2)
            // and (second, 0, 1), and the joining space falls in neither.
            val spans = parts.mapIndexedNotNull { idx, part ->
                val pStart = starts[idx]
                val pEnd = pStart + part.second.length
                val a = maxOf(r.first, pStart)
                val b = minOf(r.last + 1, pEnd)
                if (b > a) ReadAloudSpan(part.first, a - pStart, b - pStart) else null
            }
            if (spans.isEmpty()) continue

            out += ReadAloudSentence(index = 0, spoken = spoken, spans = spans, paragraph = 0)
        }
        return out
    }

    /**
     * Replaces the spoken text of Japanese sentences with their reading from
     * [ReadAloudLexicon]. A sentence's own language takes precedence over the
     * document's.
     */
    fun withJapaneseReadings(
        sentences: List<ReadAloudSentence>,
        document: String?,
    ): List<ReadAloudSentence> = sentences.map { sentence ->
        val language = sentence.language ?: document
        if (language != "ja") return@map sentence
        val reading = ReadAloudLexicon.japanese(sentence.spoken)
        if (reading == sentence.spoken) {
            sentence
        } else {
            // The spans are left as they are; only how the sentence sounds changes.
            sentence.copy(spoken = reading)
        }
    }

    /** Joins a range whose break falls right after an abbreviation with the next one. */
    private fun mergeAbbreviationBreaks(ranges: List<IntRange>, text: String): List<IntRange> {
        val merged = mutableListOf<IntRange>()
        for (r in ranges) {
            val prev = merged.lastOrNull()
            // The previous range is trimmed before the check because BreakIterator leaves the
            // trailing space inside it, so the last token would otherwise split as empty and never
            // match.
            if (prev != null && endsOnAbbreviation(trimmed(prev, text), text)) {
                // Merging repeats while each merged range still ends on an abbreviation, so "Smith
                // et al. and Fig. 2 show it." becomes one range.
                merged[merged.lastIndex] = prev.first..r.last
            } else {
                merged += r
            }
        }
        return merged
    }

    private fun endsOnAbbreviation(r: IntRange, text: String): Boolean {
        if (r.isEmpty()) return false
        val sentence = text.substring(r.first, r.last + 1)
        val last = sentence.split(Regex("\\s+")).lastOrNull() ?: return false
        return last.lowercase(Locale.ROOT) in nonTerminal
    }

    private fun trimmed(r: IntRange, text: String): IntRange {
        var a = r.first
        var b = r.last + 1
        while (a < b && text[a].isWhitespace()) a++
        while (b > a && text[b - 1].isWhitespace()) b--
        return a until b
    }

    /**
     * The sentence as the voice should say it: citations as absent, and spacing
     * collapsed where stripping has opened a hole.
     */
    private fun spokenText(text: String, r: IntRange, skipped: List<IntRange>): String {
        val sb = StringBuilder()
        var cursor = r.first
        val end = r.last + 1
        for (s in skipped) {
            // Skipped ranges must be sorted by start for the cursor to move forward. Ranges that
            // only partly overlap the sentence are cut at its edges.
            if (s.last < r.first || s.first >= end) continue
            if (s.first > cursor) sb.append(text, cursor, s.first)
            // maxOf handles overlapping skipped ranges, such as a bracketed citation inside an
            // author-year match, which would otherwise move the cursor backwards.
            cursor = maxOf(cursor, s.last + 1)
        }
        if (cursor < end) sb.append(text, cursor, end)
        // Stripping a citation can leave a double space or a space before punctuation.
        return sb.toString()
            .trim()
            .replace(Regex("\\s+"), " ")
            .replace(Regex("\\s+([.,;:!?)\\]、。，．：；！？）])"), "$1")
    }

    /** A sentence that is only a URL or a bare identifier should not be spoken. */
    private fun isBareLink(s: String): Boolean {
        val t = s.lowercase(Locale.ROOT)
        val looksLikeLink = t.startsWith("http://") || t.startsWith("https://") ||
            t.startsWith("doi:") || t.startsWith("www.") ||
            t.startsWith("10.") // a bare DOI
        // Any space means there is more than the link, so that sentence is still read.
        return looksLikeLink && ' ' !in s
    }

    /**
     * Ranges inside the text that the voice must not speak: bracketed citations
     * and parenthesized author-year citations, sorted by start.
     */
    fun skippedRanges(text: String): List<IntRange> =
        (InTextCitation.PATTERN.findAll(text).map { it.range } +
            authorYear.findAll(text).map { it.range })
            .sortedBy { it.first }
            .toList()
}
