package com.bradania.zotero.filesync

/**
 * Where an attachment's file comes from, identified by its [wire] string.
 */
enum class FileSource(val wire: String) {
    ZFS("zfs"),
    WEBDAV("webdav"),
    LINKED("linked"),
    PC("pc"),
    ;

    companion object {
        /**
         * Null or an unknown string yields null, not a default, so callers must handle an
         * unrecognised source themselves.
         */
        fun of(wire: String?): FileSource? = FileSource.entries.firstOrNull { it.wire == wire }
    }
}
