package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * Write the loaded paper's notes to [dir].
 */
internal class ExportNotesDone(
    private val export: PaperExport,
    private val dir: File,
) {
    /** Writes the notes bundle and returns its system hand-off. */
    suspend fun execute(): HandOffNotice {
        // The notice reports how many files came back from the write, counted in the folder named
        // by dir.
        val files = export.writeNotes(dir)
        Analytics.notesExported(export.notes.noteCount, sectioned = false)
        return HandOffNotice(
            Strings.get("export.done.folder", files.size, dir.name),
            reveal = dir,
        )
    }
}
