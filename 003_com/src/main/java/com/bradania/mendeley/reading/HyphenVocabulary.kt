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

    companion object {
        /** No vocabulary: every set is empty. */
        val EMPTY = HyphenVocabulary(emptySet(), emptySet(), emptySet())

        /**
         * Strips every non-letter, non-digit character, inner hyphens included, then lowercases.
         */
        fun wordKey(w: String) = w.filter { it.isLetterOrDigit() }.lowercase()
        fun hyphenKey(w: String) = w.filter { it.isLetterOrDigit() || it == '-' }.trim('-').lowercase()
    }
}
