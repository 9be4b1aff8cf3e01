package com.bradania.zotero.reader

/** How a reorder was performed; [wire] is the value reported to analytics. */
enum class ReorderInput(val wire: String) {
    /**
     * Wire values are reported to analytics; renaming one changes the reported data.
     */
    DRAG("drag"),
    MENU("menu"),
    ACCESSIBILITY("accessibility"),
}
