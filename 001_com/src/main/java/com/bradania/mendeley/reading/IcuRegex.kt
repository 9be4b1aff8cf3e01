package com.bradania.mendeley.reading

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Unicode-aware character classes for building regular expressions.
 */
@StabilityInferred(parameters = 1)
object IcuRegex {
    /** Whitespace: tab, line feed, form feed, carriage return and any Unicode separator. */
    const val SPACE: String = "[\\t\\n\\f\\r\\p{Z}]"

    /** Any character outside [SPACE]. */
    const val NOT_SPACE: String = "[^\\t\\n\\f\\r\\p{Z}]"

    /** Any Unicode decimal digit. */
    const val DIGIT: String = "\\p{Nd}"

    /**
     * A word character: letters, letter numbers, marks, decimal digits, connector punctuation,
     * ZWNJ and ZWJ.
     */
    const val WORD: String = "[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d]"

    /** Start of a word: not preceded by a [WORD] character. */
    const val WORD_START = "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d])"

    /**
     * End of a word: not followed by a letter, letter number, mark, decimal digit, connector
     * punctuation or format character.
     */
    const val WORD_END = "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])"

    /** ASCII whitespace only. */
    const val ASCII_SPACE = "[ \\t\\n\\x0B\\f\\r]"

    /** Any character outside [ASCII_SPACE]. */
    const val ASCII_NOT_SPACE = "[^ \\t\\n\\x0B\\f\\r]"
}
