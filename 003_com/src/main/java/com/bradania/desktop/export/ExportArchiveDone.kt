package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * The archive, written where you asked; no archive back means it
 * couldn't be loaded.
 */
internal suspend fun PaperExport.exportArchiveDone(file: File): HandOffNotice {
    // A null archive means loading failed.
    val archive = writeArchive(file)
    return if (archive != null) {
        // Completion is recorded only on success; a failed load records nothing and returns a
        // failed notice.
        Analytics.exportCompleted(Analytics.ExportKind.ARCHIVE)
        HandOffNotice(Strings.get("export.done.file", file.name), handOff = file.parentFile)
    } else {
        HandOffNotice(Strings.get("export.error.loading"), failed = true)
    }
}
