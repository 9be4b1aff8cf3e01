/*
 * Writes the paper's figures and tables into a folder, reports the outcome, then returns a notice;
 * only when nothing was written and nothing failed does the notice lack a folder hand-off.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.OpenPdfDocument
import java.io.File

/** The figures and tables on their own. */
internal suspend fun PaperExport.exportFiguresDone(dir: File, document: OpenPdfDocument): HandOffNotice {
    val result = writeFigures(dir, document)
    Analytics.exportCompleted(
        Analytics.ExportKind.FIGURES,
        Analytics.ExportScope.PAPER,
        1,
        result.written.size,
        result.written.isEmpty(),
        false,
    )
    // Nothing found and nothing failed: no folder to hand off.
    if (result.written.isEmpty() && result.failed == 0) {
        return HandOffNotice(Strings.get("export.done.figures.none"))
    }
    // With needsCheck at 2, the check sentence follows after a space; at 0 the message stays as
    // is.
    val message =
        Strings.get("export.done.figures", result.figures, result.tables, result.dir.name) +
            if (result.needsCheck > 0) " " + Strings.get("export.done.figures.check", result.needsCheck) else ""
    return HandOffNotice(message, handOff = result.dir)
}
