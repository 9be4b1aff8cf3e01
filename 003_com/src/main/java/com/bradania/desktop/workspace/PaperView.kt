package com.bradania.desktop.workspace

/**
 * Where a pane is looking in one paper: the page, the zoom, and whether the
 * reading mode and the sidebar are on.
 */
data class PaperView(
    val page: Int = 0,
    val zoom: Float? = null,
    val reading: Boolean = false,
    val sidebar: Boolean = false,
)
