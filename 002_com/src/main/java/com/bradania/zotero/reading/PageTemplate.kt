/*
 * Pairs a frame box with a column count and a page count.
 */
package com.bradania.zotero.reading

data class PageTemplate(
    val frame: Box,
    val columns: Int,
    val pages: Int,
)
