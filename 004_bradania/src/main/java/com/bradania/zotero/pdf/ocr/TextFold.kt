package com.bradania.zotero.pdf.ocr

import java.text.Normalizer

/**
 * Folds text into a tolerant comparison form for in-word matching.
 *
 * Each code point is normalized with NFKC + NFD, combining marks other than kana voicing marks are
 * dropped, and the result is lowercased.
 *
 * The folded text also stores `origin`: the source String index of the code point each output char
 * came from, for mapping positions in the folded text back to the source.
 */
internal object TextFold {

  private const val VOICED = '\u3099'
  private const val SEMI_VOICED = '\u309A'

  /**
   * origin holds one source UTF-16 index per char of text.
   */
  class Folded(val text: String, val origin: IntArray)

  /** Dakuten/handakuten combining marks (NFD), which folding keeps. */
  fun isVoicingMark(c: Char): Boolean = c == VOICED || c == SEMI_VOICED

  fun fold(source: String): Folded {
    val out = StringBuilder(source.length)
    val origin = ArrayList<Int>(source.length)
    var i = 0
    while (i < source.length) {
      val cp = source.codePointAt(i)
      val folded = foldCodePoint(cp)
      for (c in folded) {
        out.append(c)
        // One code point may yield several chars, all mapped to its start index: "ﬁx" folds to
        // "fix" with origin [0, 0, 1]. A lone dropped mark yields none.
        origin.add(i)
      }
      // Step past both halves of a surrogate pair so it folds as one code point.
      i += Character.charCount(cp)
    }
    return Folded(out.toString(), origin.toIntArray())
  }

  private fun foldCodePoint(codePoint: Int): String {
    val decomposed =
      Normalizer.normalize(String(Character.toChars(codePoint)), Normalizer.Form.NFKC)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    // Drop combining marks except kana voicing marks, so voiced kana stay distinct from their base.
    val withoutMarks =
      decomposed.filter { !(Character.getType(it) == Character.NON_SPACING_MARK.toInt() && !isVoicingMark(it)) }
    return withoutMarks.lowercase()
  }
}
