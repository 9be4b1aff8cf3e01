package com.bradania.zotero.pdf

import java.util.Comparator

// Orders lines by their left edge, leftmost first.
class InRowsLeftComparator<T> : Comparator<ReadingLine> { override fun compare(a: ReadingLine, b: ReadingLine): Int = compareValuesBy(a, b, { it.rect.left }) }
