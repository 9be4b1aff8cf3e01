package com.bradania.mendeley.reader

/** Split pages to show, plus the focused pane. */
data class SplitPages(val left: Int, val right: Int, val focus: ReaderPane)
