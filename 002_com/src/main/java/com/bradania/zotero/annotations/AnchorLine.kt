package com.bradania.zotero.annotations

/** One line of a block's line map, tied to its run of PDF characters. */
data class AnchorLine(
    val pageIndex: Int,
    val pdfStartIndex: Int,
    val utf16Length: Int,
    val blockTextOffset: Int,
    val insertedSpaces: List<Int> = emptyList(),
    val omittedCharacters: List<Int> = emptyList(),
)
