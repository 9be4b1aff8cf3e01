package com.bradania.mendeley.sync

/**
 * What the watcher does with papers it finds in the watched folders.
 *
 * [IMPORT_ONLY] imports papers into the library.
 *
 * [RENAME_ONLY] renames files without importing them.
 *
 * [RENAME_AND_IMPORT] does both.
 */
enum class WatchFolderMode(val rawValue: String) {
    /**
     * rawValue is the persisted form; renaming these strings strands saved settings, which then
     * fall back to IMPORT_ONLY.
     */
    IMPORT_ONLY("importOnly"),
    RENAME_ONLY("renameOnly"),
    RENAME_AND_IMPORT("renameAndImport");

    /** True if the mode renames files. */
    val renames: Boolean get() = this != IMPORT_ONLY

    /** True if the mode imports papers into the library. */
    val imports: Boolean get() = this != RENAME_ONLY

    /**
     * A null raw value matches no entry and also gives IMPORT_ONLY.
     */
    companion object {
        /**
         * An unknown or missing value resolves to [IMPORT_ONLY].
         */
        fun fromRawValue(raw: String?): WatchFolderMode =
            entries.firstOrNull { it.rawValue == raw } ?: IMPORT_ONLY
    }
}
