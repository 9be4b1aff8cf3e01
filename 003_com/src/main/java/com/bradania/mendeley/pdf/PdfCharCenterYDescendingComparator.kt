package com.bradania.mendeley.pdf

/** Orders characters by vertical center, highest first. */
class PdfCharCenterYDescendingComparator : Comparator<PdfChar> {
  /**
   * Arguments are swapped to sort descending, so larger centerY comes first.
   */
  override fun compare(a: PdfChar, b: PdfChar): Int = b.centerY.compareTo(a.centerY)
}
