/*
 * Writes the annotated paper to the chosen file, records the export and returns a notice naming
 * it.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/** The paper with its annotations, written where you asked. */
internal suspend fun PaperExport.exportAnnotatedPdfDone(file: File): HandOffNotice {
    writeAnnotatedPdf(file)
    Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
    // Hands off the containing folder, which is null when the path has no parent.
    return HandOffNotice(
        Strings.get("export.done.file", file.name),
        handOff = file.parentFile,
    )
}
