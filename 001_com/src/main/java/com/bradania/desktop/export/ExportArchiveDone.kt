package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * Write an archive of the current paper to [file].
 */
internal class ExportArchiveDone(
    private val export: PaperExport,
    private val file: File,
) {
    /** Writes the archive and returns its system hand-off. */
    suspend fun execute(): HandOffNotice {
        val written = export.writeArchive(file)
        // A null result means no archive exists, so skip analytics and show the loading error
        // flagged true.
        if (written == null) {
            // Nothing was written; report it as a loading error.
            return HandOffNotice(
                Strings.get("export.error.loading"),
                true,
            )
        }
        // Counted only after a non-null result, so failed archives never appear as completed
        // exports.
        Analytics.exportCompleted(Analytics.ExportKind.ARCHIVE)
        return HandOffNotice(
            Strings.get("export.done.file", file.name),
            reveal = file.parentFile,
        )
    }
}
