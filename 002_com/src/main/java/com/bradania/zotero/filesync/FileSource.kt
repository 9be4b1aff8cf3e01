package com.bradania.zotero.filesync

/** Where the library's file bytes come from, identified by its wire name. */
enum class FileSource(val wire: String) {
    ZFS("zfs"),
    WEBDAV("webdav"),
    LINKED("linked"),
    PC("pc");

    companion object {
        /**
         * Returns null for a null or unknown wire name instead of throwing.
         */
        fun of(wire: String?): FileSource? = entries.find { it.wire == wire }
    }
}
