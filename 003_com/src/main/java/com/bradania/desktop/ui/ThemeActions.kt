package com.bradania.desktop.ui

import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.Workspace
import java.io.File

/** Rename and delete of a chosen theme. Anything the companion holds unsaved is written
 *  out before the file changes, then the workspace moves or drops the companion to match. */
internal object ThemeActions {

    /** Writes any unsaved notes, then renames the theme. Fails when the notes still hold
     *  unsaved work after the flush. */
    suspend fun rename(workspace: Workspace, theme: File, name: String): ResearchThemes.Renamed {
        val document = CompanionDocuments.held(theme)
        document?.flush()
        // A flush that leaves unsaved work aborts before the file moves, so the notes stay tied to
        // the old path.
        if (document?.hasUnsavedWork == true) return ResearchThemes.Renamed.Failed
        val result = ResearchThemes.rename(theme, name)
        if (result is ResearchThemes.Renamed.Done) {
            // The held document is dropped only after a successful rename; on failure it stays
            // attached to the unchanged file.
            CompanionDocuments.forget(theme)
            workspace.companionMoved(theme, result.file)
        }
        return result
    }

    /** Flushes pending notes, then deletes the theme and drops its companion. */
    suspend fun delete(workspace: Workspace, theme: File): Boolean {
        CompanionDocuments.held(theme)?.flush()
        // When deletion fails, the companion and workspace are left untouched and false is
        // returned.
        if (!ResearchThemes.delete(theme)) return false
        CompanionDocuments.forget(theme)
        workspace.companionRemoved(theme)
        return true
    }

    /** A confirmation that names what happens to the file: permanent removal, recycle bin or trash. */
    fun deleteMessage(theme: File): String {
        if (!ResearchThemes.canTrash) {
            // A file with no parent directory yields an empty library name rather than null.
            val library = theme.absoluteFile.parentFile?.name ?: ""
            return Strings.get("theme.delete.message.permanent", theme.name, library)
        }
        // A missing os.name counts as not Windows, so the trash wording is used.
        val windows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
        return Strings.get(
            if (windows) "theme.delete.message.recycleBin" else "theme.delete.message.trash",
            theme.name,
        )
    }
}
