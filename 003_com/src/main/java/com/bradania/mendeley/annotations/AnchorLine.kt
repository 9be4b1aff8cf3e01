/*
 * Maps one line of a block's text to a page and a position in that page's text.
 */
package com.bradania.mendeley.annotations

data class AnchorLine(
    val pageIndex: Int,
    val pdfStartIndex: Int,
    val utf16Length: Int,
    val blockTextOffset: Int,
    val insertedSpaces: List<Int> = emptyList(),
    val omittedCharacters: List<Int> = emptyList(),
)
