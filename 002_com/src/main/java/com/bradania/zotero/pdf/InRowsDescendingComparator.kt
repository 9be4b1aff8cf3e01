package com.bradania.zotero.pdf

import java.util.Comparator

// Orders lines by their higher vertical edge, highest first.
class InRowsDescendingComparator<T> : Comparator<ReadingLine> { override fun compare(a: ReadingLine, b: ReadingLine): Int = compareValuesBy(b, a, { maxOf(it.rect.top, it.rect.bottom) }) }
