package com.bradania.desktop.companion

import com.bradania.zotero.zotero.ThemeHistory
import java.io.File

/** The note's own folder, for [ThemeHistory]. */
internal class HistoryFolder(private val folder: File) : ThemeHistory.Folder {
    /**
     * Null when the folder cannot be listed, for instance when it is not a directory.
     */
    override fun names(): List<String>? = folder.list()?.toList()

    // createNewFile is the exclusive create: it fails rather than overwrites.
    override fun create(name: String, bytes: ByteArray): Boolean {
        val file = File(folder, name)
        return runCatching {
            // This returns from create itself. An existing name gives false and leaves that file
            // as it was.
            if (!file.createNewFile()) return false
            file.writeBytes(bytes)
            true
        }.getOrDefault(false)
    }

    override fun delete(name: String): Boolean = File(folder, name).delete()
}
