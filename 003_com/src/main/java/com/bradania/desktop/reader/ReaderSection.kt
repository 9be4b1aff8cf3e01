package com.bradania.desktop.reader

/**
 * The reader's orderable column groups, identified by [id].
 */
enum class ReaderSection(val id: String) {
    /**
     * Stored orders are resolved by these id strings, so changing one stops saved values matching.
     */
    MAIN("main"),
    FIGURE("figure"),
    SIDEBAR("sidebar"),
}
