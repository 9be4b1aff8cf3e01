package com.bradania.desktop.ui

import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.Workspace

import java.io.File

/** Rename and delete actions on companion theme files. */
object ThemeActions {
    /**
     * Rename [theme] to [name]. When the open document for it still has unsaved work after
     * flushing, nothing is renamed and [ResearchThemes.Renamed.Failed] is returned.
     */
    suspend fun rename(
        workspace: Workspace,
        theme: File,
        name: String,
    ): ResearchThemes.Renamed {
        val document = CompanionDocuments.held(theme)
        // Write pending edits before the file moves.
        document?.flush()
        // Null-safe comparison: with no held document the rename goes ahead.
        if (document?.hasUnsavedWork == true) return ResearchThemes.Renamed.Failed

        val result = ResearchThemes.rename(theme, name)
        // Only a successful rename touches the held document or the workspace; on failure both
        // still point at the old path.
        if (result is ResearchThemes.Renamed.Done) {
            // The held document is keyed by the old path; drop it.
            CompanionDocuments.forget(theme)
            workspace.companionMoved(theme, result.file)
        }
        return result
    }

    /** Delete [theme]. Returns whether it was deleted. */
    suspend fun delete(
        workspace: Workspace,
        theme: File,
    ): Boolean {
        // Write pending edits before deleting.
        CompanionDocuments.held(theme)?.flush()
        // On failure the held document and workspace entry are left as they were, since the file
        // still exists.
        if (!ResearchThemes.delete(theme)) return false
        CompanionDocuments.forget(theme)
        workspace.companionRemoved(theme)
        return true
    }

    /**
     * The confirmation prompt's body: permanent deletion, the Windows recycle bin, or the trash.
     */
    fun deleteMessage(theme: File): String =
        when {
            // Checked first: when trashing is unavailable the permanent-deletion wording wins on
            // every system, and it also names the parent folder.
            !ResearchThemes.canTrash ->
                Strings.get("theme.delete.message.permanent", theme.name, theme.absoluteFile.parentFile?.name.orEmpty())
            (System.getProperty("os.name").orEmpty()).startsWith("Windows", ignoreCase = true) ->
                Strings.get("theme.delete.message.recycleBin", theme.name)
            else ->
                Strings.get("theme.delete.message.trash", theme.name)
        }
}
