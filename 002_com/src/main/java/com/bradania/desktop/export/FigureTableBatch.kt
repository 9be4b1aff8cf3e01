/*
 * Runs figure and table extraction across a batch of open papers by plugging FigureTableExtractor
 * into PaperBatch. begin fixes the DPI for the run, and extract writes each paper's bundle into
 * its own folder. indexMarkdown builds the combined index from the per-paper results, and finished
 * reports the totals to analytics. runDpi is the only state shared between begin and extract, so
 * begin has to run before any extract of the same run.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.bradania.zotero.export.Markdown

/**
 * Extracts the figures and tables of each open paper, one folder per paper plus a combined
 * index.
 */
class FigureTableBatch(
    scope: CoroutineScope,
    private val dpi: () -> Int = { AppPrefs.figureDpi },
) : PaperBatch<FigureTableExtractor.Result>(scope) {

    // Holds the DPI that begin read for the current run. It is 0 until the first begin.
    private var runDpi = 0

    override fun begin() {
        // Read once per run so every paper in a batch uses the same DPI even if the preference
        // changes midway.
        runDpi = dpi()
    }

    // The name chosen by the batch becomes the paper's folder name under dir. The returned Result
    // carries that folder plus the written entries and failure count that the index and the totals
    // use.
    override suspend fun extract(
        doc: OpenPdfDocument,
        paper: OpenPaper,
        dir: File,
        name: String,
    ): FigureTableExtractor.Result? = FigureTableExtractor.writeAll(doc, paper, dir, runDpi, name)

    // Delegates to the companion so the index can be built from the rows alone, without an
    // instance.
    override fun indexMarkdown(rows: List<PaperBatch.Row<FigureTableExtractor.Result>>, dir: File): String =
        Companion.indexMarkdown(rows, dir)

    override fun finished(outcome: PaperBatch.Outcome<FigureTableExtractor.Result>) {
        // Figures and tables are counted together; a run that found neither is reported as empty.
        val items = outcome.figures + outcome.tables
        // The empty flag comes from the same sum, so a run that wrote only image-only tables still
        // counts them as items and is not empty.
        Analytics.exportCompleted(
            Analytics.ExportKind.FIGURES,
            runScope,
            outcome.papers,
            items,
            items == 0,
            false,
        )
    }

    // Built on first access. The SupervisorJob keeps a failing child coroutine from cancelling the
    // scope's other children.
    companion object {
        /** One extractor shared by the app. */
        val shared: FigureTableBatch by lazy { FigureTableBatch(CoroutineScope(SupervisorJob() + Dispatchers.Default)) }

        /** Figure, table and needs-check counts, summed over the finished papers. */
        val PaperBatch.Outcome<FigureTableExtractor.Result>.figures: Int get() = done.sumOf { it.result!!.figures }
        /**
         * These assume every row in done carries a result, and throw otherwise.
         */
        val PaperBatch.Outcome<FigureTableExtractor.Result>.tables: Int get() = done.sumOf { it.result!!.tables }
        val PaperBatch.Outcome<FigureTableExtractor.Result>.needsCheck: Int get() = done.sumOf { it.result!!.needsCheck }

        /**
         * Example: with three rows where the second has no result, the table numbers the first and
         * third papers 1 and 2, and the second is left to the failure section appended at the end.
         */
        internal fun indexMarkdown(rows: List<PaperBatch.Row<FigureTableExtractor.Result>>, dir: File): String {
            var md = Markdown.heading(1, Strings.get("export.figures.index.title"))
            val header = listOf(
                "#",
                Strings.get("export.batch.index.paper"),
                Strings.get("export.figures.batch.index.folder"),
                Strings.get("export.figures.batch.index.figures"),
                Strings.get("export.figures.batch.index.tables"),
                Strings.get("export.figures.index.check"),
            )
            // Only papers with a result get a numbered row, so numbering has no gaps; failures are
            // listed separately after the table.
            val rs = rows.filter { it.result != null }
            val body = rs.mapIndexed { i, r ->
                val res = r.result!!
                // The relative path is empty when the paper's folder is the batch folder itself;
                // the folder's own name is used so the link is never blank.
                val folder = res.dir.relativeTo(dir).path.ifEmpty { res.dir.name }
                // The check column stays blank when nothing needs checking, so only papers with
                // items to review stand out.
                listOf(
                    (i + 1).toString(),
                    r.paper.title,
                    Markdown.linkTo(folder, "$folder/index.md"),
                    res.figures.toString(),
                    res.tables.toString(),
                    res.needsCheck.takeIf { it > 0 }?.toString().orEmpty(),
                )
            }
            md += Markdown.table(header, body)
            // failedMarkdown receives every row, including those filtered out of the table above.
            return md + PaperBatch.failedMarkdown(rows)
        }
    }
}
