package com.bradania.mendeley.reader

/**
 * The gesture that moved an item, for [ReorderUsage.moved].
 */
enum class ReorderInput(val wire: String) {
    /**
     * The wire strings become part of the recorded analytics value, so renaming one splits the
     * data.
     */
    DRAG("drag"),
    MENU("menu"),
    ACCESSIBILITY("accessibility"),
}
