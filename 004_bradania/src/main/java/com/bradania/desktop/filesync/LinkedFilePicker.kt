package com.bradania.desktop.filesync

import com.bradania.desktop.platform.DesktopPlatform
import java.awt.Dialog
import java.awt.FileDialog
import java.io.FilenameFilter
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.io.File
import kotlin.jvm.Volatile

/**
 * Picks a local PDF file. The dialog filters to PDFs and only an existing
 * file is returned.
 *
 * Behind a @Volatile var so [pick] can be replaced, e.g. to stub out AWT.
 */
object LinkedFilePicker {

    /**
     * Shows a file-selection dialog.
     *
     * @param title dialog title
     * @param start the folder to open in; a null or non-directory [start]
     *   falls back to the user's home directory
     * @return the chosen file, or null on cancel or if it is not a file
     */
    @Volatile
    var pick: (title: String, start: File?) -> File? = this::showDialog

    private fun showDialog(title: String, start: File?): File? {
        val startDir = start?.takeIf { it.isDirectory } ?: File(System.getProperty("user.home"))
        val dialog = fileDialog(title)
        dialog.directory = startDir.absolutePath
        dialog.filenameFilter = FilenameFilter { _, name -> name.endsWith(PDF, ignoreCase = true) }
        // The Windows dialog ignores the filename filter, so the pattern is
        // put in the file name field there instead.
        if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
            // The pattern is only a starting text in the name field, so a non-PDF can still be
            // picked there.
            dialog.file = "*$PDF"
        }
        dialog.isVisible = true // blocks until the user picks or cancels
        // A cancelled dialog leaves file null, so no file is returned.
        val name = dialog.file ?: return null
        // The user may navigate away, so the final directory is read back from the dialog;
        // startDir is used only if none is reported.
        val dir = dialog.directory?.let(::File) ?: startDir
        // The returned name may be the typed pattern or a missing file, so only an existing
        // regular file is returned.
        return File(dir, name).takeIf(File::isFile)
    }

    // Owns the dialog with whatever window is currently active, if it is a
    // Frame or a Dialog; otherwise the dialog has no owner.
    private fun fileDialog(title: String): FileDialog =
        when (val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow) {
            is Frame -> FileDialog(owner, title, FileDialog.LOAD)
            is Dialog -> FileDialog(owner, title, FileDialog.LOAD)
            else -> FileDialog(null as Frame?, title, FileDialog.LOAD)
        }

    /**
     * Matched case-insensitively, so "Paper.PDF" passes the filter.
     */
    private const val PDF = ".pdf"
}
