package com.bradania.desktop.companion

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import java.awt.Desktop
import java.awt.FileDialog
import java.io.FilenameFilter
import java.awt.Frame
import java.io.File
import kotlin.jvm.Volatile

/**
 * File-picking seam for the companion. Backed by AWT [FileDialog], so filtering operates on the
 * file *name*.
 */
object CompanionChooser {
    /** Picks an openable companion document, or null if cancelled. */
    fun pickDocument(): File? {
        // An empty set makes the filter reject every name, so the dialog shows no files.
        val exts = CompanionKind.openable
        val fd = FileDialog(null as Frame?, Strings.get("companion.openFile"), FileDialog.LOAD).apply {
            // Matching is on the name suffix only, case-insensitively, so "A.MD" passes for "md";
            // directories are never inspected.
            filenameFilter = FilenameFilter { _, name -> exts.any { name.endsWith(".$it", ignoreCase = true) } }
            // On Windows the file mask in the name field acts as the dialog's filter.
            if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) file = exts.joinToString(";") { "*.$it" }
            // Setting isVisible blocks until the modal dialog closes, so fd.file is read only
            // after the user chooses or cancels.
            isVisible = true
        }
        // A null file means the dialog was cancelled.
        val name = fd.file ?: return null
        return File(fd.directory, name)
    }

    /**
     * Picks where to create a new note; the suggested name is `notes.md`. Returns the chosen file
     * (creation handled by [createNote]).
     */
    fun pickNewNote(): File? {
        // A null owner Frame leaves the dialog unparented.
        val fd = FileDialog(null as Frame?, Strings.get("companion.new"), FileDialog.SAVE).apply {
            file = "notes.md"
            isVisible = true
        }
        // Cancelling yields null here.
        val name = fd.file ?: return null
        val chosen = File(fd.directory, name)
        // If the chosen name isn't a note, append .md so it's immediately openable.
        return if (CompanionKind.of(chosen) == CompanionKind.NOTE) chosen else File(fd.directory, "$name.md")
    }

    /** Creates the empty file (and parent dirs) if absent. Returns the file, or null on I/O failure. */
    fun createNote(file: File): File? = runCatching {
        // A bare file name has no parent, so no directories are created.
        file.parentFile?.mkdirs()
        // Returns false without error when the file already exists; an existing file is kept
        // untouched.
        file.createNewFile()
        // Null when the path exists but is a directory.
        file.takeIf { it.isFile }
    }.getOrNull()

    /**
     * Opens [file] with the OS's associated app. Failures are silently ignored. Replaceable so the
     * app can route the request elsewhere.
     */
    @Volatile
    var openInApp: (File) -> Unit = { file ->
        runCatching { Desktop.getDesktop().open(file) }
    }

    /** Whether [openInApp] can do anything on this platform (e.g. false for a headless server). */
    val canOpenInApp: Boolean
        get() = runCatching { Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN) }
            .getOrDefault(false)
}
