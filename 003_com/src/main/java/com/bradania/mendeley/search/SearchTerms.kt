package com.bradania.mendeley.search

/**
 * Query splitter shared by search and its highlighting.
 *
 * Words in scripts written without spaces become substring terms; all other
 * words become quoted FTS terms.
 */
class SearchTerms(raw: String) {
    val fts: String?
    val substrings: List<String>

    init {
        // Double quotes are removed from each word so a word cannot close its own quoted FTS term;
        // a word made only of quotes is dropped.
        val words = raw.trim().split(Regex("\\s+"))
            .map { it.replace("\"", "") }
            .filter { it.isNotEmpty() }
        // One character from a listed script is enough to send the whole word to substring
        // matching.
        val (spaceless, spaced) = words.partition { isWrittenWithoutSpaces(it) }
        // Each spaced word is quoted separately, so FTS treats them as separate terms rather than
        // one phrase. The value is null when no word qualifies.
        fts = spaced.takeIf { it.isNotEmpty() }?.joinToString(" ") { "\"$it\"" }
        // Lowercased once here for substring matching.
        substrings = spaceless.map { it.lowercase() }
    }

    /**
     * True for blank input or input made only of quotes.
     */
    val isEmpty: Boolean get() = fts == null && substrings.isEmpty()

    companion object {
        fun isWrittenWithoutSpaces(word: String): Boolean {
            var i = 0
            while (i < word.length) {
                val cp = word.codePointAt(i)
                // Thai · Lao · Myanmar · Hangul Jamo · Khmer · CJK radicals ·
                // Hiragana · Katakana · Hangul compatibility Jamo · Katakana extensions ·
                // CJK ideographs (ext. A, unified) · Hangul syllables ·
                // CJK compatibility ideographs · halfwidth Katakana · CJK ideograph extensions B+
                val unspaced =
                    cp in 0x0E00..0x0E7F ||
                    cp in 0x0E80..0x0EFF ||
                    cp in 0x1000..0x109F ||
                    cp in 0x1100..0x11FF ||
                    cp in 0x1780..0x17FF ||
                    cp in 0x2E80..0x2FDF ||
                    cp in 0x3040..0x30FF ||
                    cp in 0x3130..0x318F ||
                    cp in 0x31F0..0x31FF ||
                    cp in 0x3400..0x4DBF ||
                    cp in 0x4E00..0x9FFF ||
                    cp in 0xAC00..0xD7AF ||
                    cp in 0xF900..0xFAFF ||
                    cp in 0xFF66..0xFF9F ||
                    cp in 0x20000..0x3134F
                if (unspaced) return true
                // Steps by code point, so a surrogate pair above 0xFFFF is tested as one
                // character.
                i += Character.charCount(cp)
            }
            return false
        }

        /** Short highlighted context around the first case-insensitive match of [term]. */
        fun snippet(body: String, term: String, radius: Int = 40): String {
            val lower = body.lowercase()
            val termLower = term.lowercase()
            val at = lower.indexOf(termLower)
            // With no match, the first radius*2 characters are returned without brackets.
            if (at < 0) return body.take(radius * 2)
            // The window is clamped to the body, so a match near either end gives a shorter
            // snippet with no ellipsis on that side.
            val start = (at - radius).coerceAtLeast(0)
            val end = (at + term.length + radius).coerceAtMost(body.length)
            return buildString {
                if (start > 0) append('…')
                append(body, start, at)
                append('[').append(body, at, at + term.length).append(']')
                append(body, at + term.length, end)
                if (end < body.length) append('…')
            }.replace(Regex("\\s+"), " ")
        }
    }
}
