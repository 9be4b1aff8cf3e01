package com.bradania.zotero.pdf

import java.util.Comparator

// Orders lines by CoreLineAssembly.top, highest first.
class LinesTopDescendingComparator<T> : Comparator<ReadingLine> { override fun compare(a: ReadingLine, b: ReadingLine): Int = compareValuesBy(b, a, { CoreLineAssembly.top(it) }) }
