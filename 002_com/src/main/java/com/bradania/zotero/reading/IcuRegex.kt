package com.bradania.zotero.reading

/**
 * Unicode-aware whitespace, digit and word-boundary fragments for building
 * regular expressions, plus ASCII-only whitespace classes.
 */
internal object IcuRegex {
  /**
   * Whitespace is tab, newline, form feed, carriage return or any Unicode separator; vertical tab
   * is not included.
   */
  internal const val SPACE: String = "[\\t\\n\\f\\r\\p{Z}]"
  internal const val NOT_SPACE: String = "[^\\t\\n\\f\\r\\p{Z}]"
  internal const val DIGIT: String = "\\p{Nd}"
  // Word characters: letters, letter numbers, marks, decimal digits,
  // connector punctuation, and the zero-width non-joiner and joiner.
  internal const val WORD: String = "[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d]"
  /**
   * Lookbehind only, so it matches no characters and can be placed before a pattern without
   * consuming text.
   */
  internal const val WORD_START: String = "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200c\u200d])"
  /**
   * Unlike WORD_START, this also treats any format character as part of a word, not just the two
   * joiners.
   */
  internal const val WORD_END: String = "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])"
  // ASCII-only whitespace classes.
  internal const val ASCII_SPACE: String = "[ \\t\\n\\x0B\\f\\r]"
  /**
   * Unlike NOT_SPACE, this also excludes vertical tab and treats Unicode separators as non-space.
   */
  internal const val ASCII_NOT_SPACE: String = "[^ \\t\\n\\x0B\\f\\r]"
}
