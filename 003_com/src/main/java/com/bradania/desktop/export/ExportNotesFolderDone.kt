/*
 * Writes the notes as files into the chosen folder, logs the note count, and returns a notice
 * counting the written files.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * Notes as plain files in one folder.
 */
internal suspend fun PaperExport.exportNotesFolderDone(dir: File): HandOffNotice {
    val files = writeNotes(dir)
    Analytics.notesExported(notes.noteCount, false)
    // The folder goes to reveal, not handOff.
    return HandOffNotice(
        Strings.get("export.done.folder", files.size, dir.name),
        reveal = dir,
    )
}
