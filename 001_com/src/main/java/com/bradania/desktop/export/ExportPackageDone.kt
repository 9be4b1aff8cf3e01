package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * Write the folder package into [dir], then hand back the folder.
 */
internal class ExportPackageDone(
    private val export: PaperExport,
    private val dir: File,
) {
    /** Writes the package and returns its system hand-off. */
    suspend fun execute(): HandOffNotice {
        // Analytics is recorded only after the write returns, so a throwing write reports nothing;
        // the notice counts the returned files, not the notes.
        val files = export.writePackage(dir)
        Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
        Analytics.notesExported(export.notes.noteCount, sectioned = false)
        return HandOffNotice(
            Strings.get("export.done.folder", files.size, dir.name),
            reveal = dir,
        )
    }
}
