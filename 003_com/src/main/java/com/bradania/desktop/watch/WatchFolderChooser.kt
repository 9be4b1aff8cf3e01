package com.bradania.desktop.watch

import java.awt.KeyboardFocusManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import javax.swing.JFileChooser

/**
 * Picks the watched folder through a native folder chooser. The dialog starts at the given folder if
 * it is a directory, else at `~/Downloads` if that exists, else at the home directory.
 * `null` means the user cancelled or picked something that is not a directory.
 */
object WatchFolderChooser {
    /** `var` so a test can stand in for the native dialog. */
    @Volatile
    var pick: (title: String, start: Path?) -> Path? = ::showDialog

    private fun showDialog(title: String, start: Path?): Path? {
        // The home directory is the last fallback and is used even when it does not exist.
        val home = File(System.getProperty("user.home"))
        // A start path that is not a directory, including a missing one, silently falls back
        // instead of failing.
        val startDir =
            start?.toFile()?.takeIf { it.isDirectory }
                ?: File(home, "Downloads").takeIf { it.isDirectory }
                ?: home
        val chooser =
            JFileChooser(startDir).apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                dialogTitle = title
                // Removing the all-files filter keeps plain files out of the list in
                // directories-only mode.
                isAcceptAllFileFilterUsed = false
            }

        // Parent the modal dialog to the active window so it opens over the window it was launched from.
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        // A cancelled or closed dialog returns null, the same as an invalid pick.
        if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return null

        // The selection is checked again because the chosen folder may be gone by the time the
        // dialog closes.
        val selected = chooser.selectedFile?.toPath() ?: return null
        return selected.takeIf { Files.isDirectory(it) }
    }
}
