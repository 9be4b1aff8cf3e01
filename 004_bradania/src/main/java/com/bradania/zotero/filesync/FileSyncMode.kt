package com.bradania.zotero.filesync

/**
 * File sync mode, identified by its [wire] string.
 */
enum class FileSyncMode(val wire: String) {
    ZOTERO("zotero"),
    WEBDAV("webdav"),
    ;

    companion object {
        /** Anything not a known member reads as Zotero. */
        fun of(wire: String?): FileSyncMode = FileSyncMode.entries.firstOrNull { it.wire == wire } ?: ZOTERO
    }
}
