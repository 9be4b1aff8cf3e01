package com.bradania.mendeley.reading

/**
 * The term vocabularies used for line joining and hyphen re-joining. [EMPTY] carries no words.
 *
 * [joinPairs] holds word pairs for joining lines. [plainWords] and [hyphenWords] decide whether a
 * soft hyphen at a line break is kept (see [keepsHyphen]). Plain word keys are lowercase letters
 * and digits only (see [wordKey]); hyphenated keys keep their inner hyphens (see [hyphenKey]).
 */
class HyphenVocabulary(
    val joinPairs: Set<Pair<String, String>>,
    val plainWords: Set<String>,
    val hyphenWords: Set<String>,
) {
    /**
     * Returns true when a hyphen at the break "[left]-" + "[right]" must be KEPT, false when it
     * may be REMOVED.
     *
     * 1. A continuation that is itself hyphenated is always KEPT.
     * 2. Otherwise, if the hyphenless join "[left]"+"[right]" is a known plain word
     *    (plainWords), the hyphen is REMOVED.
     * 3. If the hyphenated form "[left]-[right]" is a known hyphenated word (hyphenWords), the
     *    hyphen is KEPT.
     * 4. Otherwise the hyphen is REMOVED.
     *
     * When both forms are known, the plain word wins and the hyphen is removed.
     */
    fun keepsHyphen(left: String, right: String): Boolean = when {
        // A hyphen inside the continuation itself wins over both vocabularies.
        right.contains('-') -> true
        // Keys drop all punctuation, so "Co-" + "Operate" checks "cooperate".
        wordKey(left) + wordKey(right) in plainWords -> false
        // Outer hyphens are trimmed first, so "pre-" + "-war" checks "pre-war".
        hyphenKey(left) + "-" + hyphenKey(right) in hyphenWords -> true
        else -> false
    }

    /** Whether the text this vocabulary was built from writes [key] as a whole word. */
    fun writes(key: String): Boolean = key.isNotEmpty() && key in plainWords

    /** Collects a [HyphenVocabulary] from lines of text: the whole words and the compounds they write. */
    class Builder {
        private val plainWords: MutableSet<String> = LinkedHashSet()
        private val hyphenWords: MutableSet<String> = LinkedHashSet()

        // Whether the previous line ended in a broken word.
        private var afterBrokenWord = false

        fun addLines(lines: List<String>) {
            for (line in lines) {
                val tokens = line.split(WHITESPACE).filter { it.isNotEmpty() }
                var endsBroken = false
                tokens.forEachIndexed { t, token ->
                    val units = units(token)
                    endsBroken = false
                    units.forEachIndexed { position, unit ->
                        // Only a line's last unit that still ends in a hyphen is the head of a broken
                        // word, and only the line's first unit can be the tail of one.
                        val isBrokenHead = t == tokens.size - 1 && position == units.size - 1 && unit.endsWith('-')
                        val isBrokenTail = afterBrokenWord && t == 0 && position == 0
                        endsBroken = isBrokenHead
                        val trimmed = unit.trim('-')
                        if (trimmed.isEmpty()) return@forEachIndexed
                        // A hyphen inside the trimmed unit was set by the text, not by the line end.
                        if ('-' in trimmed) {
                            hyphenKey(trimmed).takeIf { it.isNotEmpty() }?.let { hyphenWords += it }
                        } else if (!isBrokenHead && !isBrokenTail) {
                            // Halves of a broken word are not words the text writes.
                            wordKey(trimmed).takeIf { it.isNotEmpty() }?.let { plainWords += it }
                        }
                    }
                }
                afterBrokenWord = endsBroken
            }
        }

        fun build(): HyphenVocabulary = HyphenVocabulary(emptySet(), plainWords, hyphenWords)
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")

        /**
         * Splits a token into runs of letters, digits and hyphens. U+2010 and U+2011 count as
         * hyphens, soft hyphens are dropped, and any other character ends a run.
         */
        fun units(token: String): List<String> {
            val result = mutableListOf<String>()
            val current = StringBuilder()
            for (c in token) {
                when {
                    c == '\u2010' || c == '\u2011' -> current.append('-')
                    c == '\u00AD' -> Unit
                    c.isLetterOrDigit() || c == '-' -> current.append(c)
                    current.isNotEmpty() -> {
                        result += current.toString()
                        current.setLength(0)
                    }
                }
            }
            if (current.isNotEmpty()) result += current.toString()
            return result
        }

        /** The last run of letters, digits and hyphens in [token], outer hyphens trimmed. */
        fun lastUnit(token: String): String = units(token).lastOrNull()?.trim('-').orEmpty()

        /** The first run of letters, digits and hyphens in [token], outer hyphens trimmed. */
        fun firstUnit(token: String): String = units(token).firstOrNull()?.trim('-').orEmpty()

        /** No vocabulary: every set is empty. */
        val EMPTY = HyphenVocabulary(emptySet(), emptySet(), emptySet())

        /**
         * Strips every non-letter, non-digit character, inner hyphens included, then lowercases.
         */
        fun wordKey(w: String) = w.filter { it.isLetterOrDigit() }.lowercase()
        fun hyphenKey(w: String) = w.filter { it.isLetterOrDigit() || it == '-' }.trim('-').lowercase()
    }
}
