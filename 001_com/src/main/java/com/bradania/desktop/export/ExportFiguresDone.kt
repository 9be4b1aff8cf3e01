package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.OpenPdfDocument
import java.io.File

/**
 * Write the loaded paper's figures to a folder under [dir], cutting
 * them from [document].
 */
internal class ExportFiguresDone(
    private val export: PaperExport,
    private val dir: File,
    private val document: OpenPdfDocument,
) {
    /** Writes the figure set and returns its system hand-off. */
    suspend fun execute(): HandOffNotice {
        // Analytics reports one selected paper; empty is derived from written, so both always
        // agree.
        val result = export.writeFigures(dir, document)
        Analytics.exportCompleted(
            Analytics.ExportKind.FIGURES,
            Analytics.ExportScope.PAPER,
            papers = 1,
            items = result.written.size,
            empty = result.written.isEmpty(),
            allFound = false,
        )
        // Nothing written and nothing failed means the paper had no figures: report that with no
        // folder to open. If any cut failed, fall through to the summary instead.
        if (result.written.isEmpty() && result.failed == 0) {
            return HandOffNotice(Strings.get("export.done.figures.none"))
        }
        // Append the "needs check" note only when some cuts are uncertain.
        val summary = Strings.get("export.done.figures", result.figures, result.tables, result.dir.name) +
            if (result.needsCheck > 0) " " + Strings.get("export.done.figures.check", result.needsCheck) else ""
        // Open result.dir, the folder created under dir, rather than dir itself.
        return HandOffNotice(
            summary,
            reveal = result.dir,
        )
    }
}
