package com.bradania.mendeley.pdf

/** Orders characters left to right. */
class PdfCharLeftComparator : Comparator<PdfChar> {
  /**
   * Equal left edges compare as zero; float comparison puts NaN last.
   */
  override fun compare(a: PdfChar, b: PdfChar): Int = a.left.compareTo(b.left)
}
