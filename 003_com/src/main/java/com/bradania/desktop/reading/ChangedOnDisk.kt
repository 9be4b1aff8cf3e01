package com.bradania.desktop.reading

import com.bradania.desktop.platform.readBytesShared

import java.io.File

/**
 * Whether the bytes currently at [file] differ from [doc]. An unreadable file counts as unchanged;
 * a null [doc] counts as changed.
 */
internal suspend fun changedOnDisk(doc: ByteArray?, file: File): Boolean {
    // A failed read returns false, so a file that vanished or is locked never triggers a reload.
    val disk = runCatching { file.readBytesShared() }.getOrNull() ?: return false
    return doc == null || !disk.contentEquals(doc)
}
