package com.bradania.zotero.reader

import com.bradania.mendeley.reader.ReaderPane

/** The two pages a split opens to, and which pane has focus. */
data class SplitPages(
    val left: Int,
    val right: Int,
    val focus: ReaderPane,
)
