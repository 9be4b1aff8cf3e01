/*
 * Writes everything the paper carries into one folder, records both a package export and a notes
 * export, and returns a notice counting the files written.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * Everything the paper carries, written into one folder.
 */
internal suspend fun PaperExport.exportPackageDone(dir: File): HandOffNotice {
    val files = writePackage(dir)
    Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
    Analytics.notesExported(notes.noteCount, false)
    return HandOffNotice(
        Strings.get("export.done.folder", files.size, dir.name),
        handOff = dir,
    )
}
