package com.bradania.desktop.export

import java.awt.FileDialog
import java.io.File
import java.io.FilenameFilter

/**
 * Native file and folder choosers for exports and imports. The folder last used is remembered
 * across runs and used as the starting folder of every chooser.
 */
internal object ExportChooser {

    private const val PREFS = "desktop_export"
    private const val KEY_LAST_DIRECTORY = "lastDirectory"

    private val prefs: android.content.SharedPreferences
        get() = com.bradania.desktop.platform.DesktopPlatform.context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

    /** The folder the chooser opens in and writes into, persisted across runs (defaults to ~/Documents). */
    var lastDirectory: File
        get() {
            val saved = prefs.getString(KEY_LAST_DIRECTORY, null)
            if (saved != null) {
                val dir = File(saved)
                // A saved folder that has since been deleted or moved is ignored, falling back to
                // Documents and then the home folder.
                if (dir.isDirectory) return dir
            }
            val documents = File(System.getProperty("user.home"), "Documents")
            return if (documents.isDirectory) documents else File(System.getProperty("user.home"))
        }
        set(value) {
            prefs.edit().putString(KEY_LAST_DIRECTORY, value.absolutePath).apply()
        }

    /**
     * Pick a destination folder. Returns the folder, or null if cancelled.
     */
    fun directory(title: String): File? {
        val chooser = javax.swing.JFileChooser(lastDirectory)
        chooser.fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
        chooser.dialogTitle = title
        chooser.isAcceptAllFileFilterUsed = false
        val result = chooser.showSaveDialog(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow)
        if (result != javax.swing.JFileChooser.APPROVE_OPTION) return null
        // The folder is remembered only on approval; a cancelled chooser leaves the previous
        // folder in place.
        return chooser.selectedFile?.also { lastDirectory = it }
    }

    /**
     * The OS *save* panel for one [extension] type – returns the chosen file (the typed name with
     * [extension] appended if it lacks it), or null if the user cancelled. The name field starts
     * with [suggestedName].
     */
    fun saveFile(title: String, suggestedName: String, extension: String): File? {
        val dialog = fileDialog(title, FileDialog.SAVE)
        dialog.directory = lastDirectory.absolutePath
        dialog.file = suggestedName
        dialog.isVisible = true  // blocking; resolves when the panel closes
        // A null file means the panel was cancelled; nothing is remembered in that case.
        val name = dialog.file ?: return null
        val dir = dialog.directory?.let(::File) ?: lastDirectory
        // The extension is appended only when the typed name lacks it, compared
        // case-insensitively, so "notes.PDF" with ".pdf" stays "notes.PDF" and "notes" becomes
        // "notes.pdf".
        val out = File(dir, if (name.endsWith(extension, ignoreCase = true)) name else name + extension)
        lastDirectory = dir
        return out
    }

    /**
     * Pick a single file by [extension] (a type filter where the OS supports one). Returns the chosen
     * file, or null if cancelled (or no file chosen).
     */
    fun openFile(title: String, extension: String): File? = openFile(title, listOf(extension))

    /** Pick a single file matching ANY of [extensions]. Null if cancelled or the choice isn't a file. */
    fun openFile(title: String, extensions: List<String>): File? {
        val dialog = fileDialog(title, FileDialog.LOAD)
        dialog.directory = lastDirectory.absolutePath
        dialog.filenameFilter = FilenameFilter { _, name -> extensions.any { name.endsWith(it, ignoreCase = true) } }
        // On Windows the filename filter isn't applied by the native dialog; seeding the name
        // box with a glob pattern narrows the listing to the given extensions instead.
        if (com.bradania.desktop.platform.DesktopPlatform.os == com.bradania.desktop.platform.DesktopPlatform.Os.WINDOWS) {
            // Each extension is prefixed with "*" and joined with ";", so [".pdf", ".rtf"] becomes
            // "*.pdf;*.rtf"; extensions are expected to carry their leading dot.
            dialog.file = extensions.joinToString(";") { "*$it" }  // Windows wants `*.pdf;*.rtf`
        }
        dialog.isVisible = true  // blocking; resolves when the panel closes
        val name = dialog.file ?: return null
        // A null directory from the dialog falls back to the remembered folder rather than
        // failing.
        val dir = dialog.directory?.let(::File) ?: lastDirectory
        lastDirectory = dir
        // The dialog can return a name that is not a regular file, so anything but an existing
        // file yields null even though the folder is still remembered.
        return File(dir, name).takeIf { it.isFile }
    }

    /**
     * A [FileDialog] parented to the active window if it is a frame or dialog, otherwise unparented.
     */
    private fun fileDialog(title: String, mode: Int): FileDialog {
        val parent = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        // FileDialog has separate Frame and Dialog constructors, so the parent is narrowed to one
        // of them; any other window type gets no owner.
        return when (parent) {
            is java.awt.Frame -> FileDialog(parent, title, mode)
            is java.awt.Dialog -> FileDialog(parent, title, mode)
            else -> FileDialog(null as java.awt.Frame?, title, mode)
        }
    }

}
