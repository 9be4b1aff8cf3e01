/*
 * Wraps a linked-file failure as a Kind plus an optional file name; the message carries the kind's
 * wire string.
 */
package com.bradania.zotero.filesync

/** Why a linked-file download failed. */
class LinkedFileException(val kind: Kind, val fileName: String? = null) :
    Exception("linked file: ${kind.wire}") {
    enum class Kind(val wire: String) {
        NO_BASE("no_base"),
        NOT_FOUND("not_found"),
        UNSAFE("unsafe"),
        NO_PERMISSION("no_permission"),
        UNREADABLE("unreadable"),
    }
}
