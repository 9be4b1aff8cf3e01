/*
 * Records one page's index, kind, three line counts, an optional text frame and a column count.
 */
package com.bradania.zotero.reading

data class PageProfile(
    val pageIndex: Int,
    val kind: PageKind,
    val bodyLines: Int,
    val captionLines: Int,
    val entryLines: Int,
    val textFrame: Box?,
    val columns: Int,
)
