package com.bradania.zotero.reader

import com.bradania.mendeley.reader.ReaderPane

/** What a split reader leaves behind: the focused pane and the page beside it. */
data class SplitMemory(
    val focus: ReaderPane,
    val companionPage: Int,
)
