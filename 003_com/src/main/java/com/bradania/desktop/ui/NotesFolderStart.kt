package com.bradania.desktop.ui

import java.io.File
import java.nio.file.Path

/**
 * Starting folder for choosing a notes folder.
 */
internal object NotesFolderStart {
    /** The user's Documents folder, falling back to home when it does not exist. */
    fun documents(): Path? {
        // user.home is read on each call, so nothing is cached.
        val home = File(System.getProperty("user.home"))
        val documents = File(home, "Documents")
        // Falls back to home when Documents is missing or is not a directory.
        return (if (documents.isDirectory) documents else home).toPath()
    }
}
