package com.bradania.mendeley.reader

/** How split view restores a second page, identified by a raw string. */
enum class SplitRestore(val rawValue: String) {
    /** Keep the last focused page plus the last companion page. */
    REMEMBER_COMPANION("rememberCompanion"),

    /** Always open the current page plus the next page. */
    FOCUS_PLUS_NEXT("focusPlusNext");

    companion object {
        /**
         * A null or unknown raw value falls back to REMEMBER_COMPANION.
         */
        fun fromRawValue(raw: String?): SplitRestore =
            values().firstOrNull { it.rawValue == raw } ?: REMEMBER_COMPANION
    }
}

/** The restore rule that the split-restore preference stands for. */
val com.bradania.mendeley.ui.SplitRestore.rule: SplitRestore
    get() = when (this) {
        com.bradania.mendeley.ui.SplitRestore.REMEMBER_COMPANION -> SplitRestore.REMEMBER_COMPANION
        com.bradania.mendeley.ui.SplitRestore.FOCUS_NEXT -> SplitRestore.FOCUS_PLUS_NEXT
    }
