package com.bradania.zotero.reader

/** How a split starts: what the two panes should hold before the reader shows anything. */
enum class SplitRestore(val rawValue: String) {
    /**
     * Restore what this paper last split to: the focused pane and the page beside it.
     */
    REMEMBER_COMPANION("rememberCompanion"),

    /**
     * Open the current page on the left and the page that follows it on the right.
     */
    FOCUS_PLUS_NEXT("focusPlusNext");

    companion object {
        /**
         * An unknown or null raw value falls back to REMEMBER_COMPANION.
         */
        fun fromRawValue(raw: String?) = entries.firstOrNull { it.rawValue == raw } ?: REMEMBER_COMPANION
    }
}
