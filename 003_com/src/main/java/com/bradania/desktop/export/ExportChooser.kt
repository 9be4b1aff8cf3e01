package com.bradania.desktop.export

import android.content.SharedPreferences
import com.bradania.desktop.platform.DesktopPlatform
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.io.File
import java.io.FilenameFilter
import javax.swing.JFileChooser

/**
 * Native export file dialogs plus the remembered export location.
 *
 * The last-used directory is remembered in [DesktopPlatform.context]'s preferences.
 */
object ExportChooser {
    private const val PREFS = "desktop_export"
    private const val KEY_LAST_DIRECTORY = "lastDirectory"

    private fun prefs(): SharedPreferences =
        DesktopPlatform.context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

    var lastDirectory: File
        get() {
            // A stored path that no longer exists as a directory is ignored rather than returned.
            prefs().getString(KEY_LAST_DIRECTORY, null)
                ?.let(::File)
                ?.takeIf { it.isDirectory }
                ?.let { return it }
            // Falls back to ~/Documents, then the home directory itself.
            val documents = File(System.getProperty("user.home"), "Documents")
            return if (documents.isDirectory) documents else File(System.getProperty("user.home"))
        }
        set(value) {
            // Stored as an absolute path so a later read does not depend on the working directory.
            prefs().edit().putString(KEY_LAST_DIRECTORY, value.absolutePath).apply()
        }

    /**
     * A directory chooser; null when cancelled. The chosen directory is remembered and the
     * caller writes into it.
     */
    fun directory(title: String): File? {
        val chooser = JFileChooser(lastDirectory).apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = title
            isAcceptAllFileFilterUsed = false
        }
        // Only an approved dialog counts; closing or cancelling returns null without touching the
        // remembered directory.
        if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow)
            != JFileChooser.APPROVE_OPTION
        ) {
            return null
        }
        // The remembered directory is only updated when a selection was actually made.
        return chooser.selectedFile?.also { lastDirectory = it }
    }

    /** A save dialog; [extension] is appended when the chosen name doesn't already end with it. */
    fun saveFile(
        title: String,
        suggestedName: String,
        extension: String,
    ): File? {
        val dialog = fileDialog(title, FileDialog.SAVE).apply {
            directory = lastDirectory.absolutePath
            file = suggestedName
        }
        // Blocks until the dialog closes, so file and directory are read only after the user
        // decides.
        dialog.isVisible = true // modal — returns once chosen or cancelled
        // A null file name means the dialog was cancelled.
        val fileName = dialog.file ?: return null
        val directory = dialog.directory?.let(::File) ?: lastDirectory
        // The comparison ignores case, so "Report.CSV" keeps its name while "report" becomes
        // "report.csv".
        val name = if (fileName.endsWith(extension, ignoreCase = true)) fileName else "$fileName$extension"
        return File(directory, name).also { lastDirectory = directory }
    }

    /**
     * An open dialog for a single [extension] file (e.g. ".csv"); null when cancelled or when the
     * chosen path is not a file. Names are filtered case-insensitively; on Windows the file name
     * field is pre-filled with a `*extension` pattern.
     */
    fun openFile(
        title: String,
        extension: String,
    ): File? {
        val dialog =
            fileDialog(title, FileDialog.LOAD).apply {
                directory = lastDirectory.absolutePath
                filenameFilter = FilenameFilter { _, name -> name.endsWith(extension, ignoreCase = true) }
                if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) file = "*$extension"
            }
        dialog.isVisible = true
        val fileName = dialog.file ?: return null
        val directory = dialog.directory?.let(::File) ?: lastDirectory
        // The directory is remembered even when the chosen path turns out not to be a regular
        // file.
        lastDirectory = directory
        // Returns null for a name that does not resolve to an existing regular file, such as a
        // leftover pattern.
        return File(directory, fileName).takeIf { it.isFile }
    }

    private fun fileDialog(
        title: String,
        mode: Int,
    ): FileDialog {
        // The active window becomes the parent when it is a Frame or a Dialog; otherwise the
        // dialog has no owner.
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        // FileDialog has separate Frame and Dialog constructors, so the owner must be narrowed to
        // one of them before the call.
        return when (owner) {
            is Frame -> FileDialog(owner, title, mode)
            is Dialog -> FileDialog(owner, title, mode)
            else -> FileDialog(null as Frame?, title, mode)
        }
    }
}
