package com.bradania.desktop.cite

import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.reading.ReadingText
import com.bradania.mendeley.cite.styles.CiteLocator

/** A quoted span: [text] as copied, [pages] the pages it ran across. */
data class QuotedPassage(
  val text: String,
  val pages: List<Int>,
  val labels: PageLabels = PageLabels.NONE,
) {
  /** The passage with its source pages. */
  val withPage: String get() = ReadingText.citation(text, pages, labels)

  /** The printed-page locator, for a styled citation; null when the labels give none. */
  val locator: CiteLocator?
    get() = labels.citation(pages)?.let(CiteLocator::parse)
}
