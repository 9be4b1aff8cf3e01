package com.bradania.desktop.cite

import android.graphics.RectF

import com.bradania.mendeley.reading.ReferenceEntry

data class ReferenceListEntry(
  /** Which bibliography (list) it came from. */
  val list: Int,
  /** The number it opens with, if any. */
  val number: Int?,
  /** The label it opens with, if any. */
  val label: String?,
  /** The entry's full text, as printed. */
  val text: String,
  val pageIndex: Int,
  /** The entry's rect on the page [pageIndex]. */
  val rect: RectF,
  /** Every bibliography line the entry wraps over. */
  val lineRects: List<RectF>,
  /** Where this entry sits in the block stream. */
  val blockId: String,
  val blockOffset: Int,
  /** The entry's structured parse, if any. */
  val parsed: ReferenceEntry?,
) {
  /** The entry's text minus its marker. */
  val body: String get() = text.replace(MARKER, "").trim()

  /** A link worth following: the doi, arxiv id, or first URL the entry prints. */
  val link: String? get() {
    // Parsed doi wins, then arxiv id, then a printed URL.
    parsed?.doi?.let { return "https://doi.org/$it" }
    parsed?.arxiv?.let { return "https://arxiv.org/abs/$it" }
    // Removing whitespace rejoins a wrapped URL; trailing sentence punctuation is dropped.
    return URL.find(text)?.value?.replace(SPACE, "")?.trimEnd('.', ',', ';', ')', ']')
  }

  private companion object {
    val MARKER = Regex("""^(\[[^\]\s]{1,12}]|\(\d{1,3}\)|\d{1,3}[.)])\s*""")
    /**
     * Spans whitespace only after / - _ % = and before a piece holding those or digits.
     */
    val URL = Regex("""https?://[^\s<>"]+(?:(?<=[/\-_%=])\s+(?=[^\s<>"]*[/%._=\-0-9])[^\s<>"]+)*""")
    val SPACE = Regex("""\s+""")
  }
}
