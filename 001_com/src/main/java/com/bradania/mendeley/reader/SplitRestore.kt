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
