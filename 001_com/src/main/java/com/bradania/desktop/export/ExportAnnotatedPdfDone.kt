package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * Write the annotated PDF to [file].
 */
internal class ExportAnnotatedPdfDone(
    private val export: PaperExport,
    private val file: File,
) {
    /** Writes the annotated PDF and returns its system hand-off. */
    suspend fun execute(): HandOffNotice {
        // The notice opens the file's parent folder, so the write must finish before the hand-off.
        export.writeAnnotatedPdf(file)
        // This records the PACKAGE kind, same as the folder package; a single PDF has no kind of
        // its own here.
        Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
        return HandOffNotice(
            Strings.get("export.done.file", file.name),
            reveal = file.parentFile,
        )
    }
}
