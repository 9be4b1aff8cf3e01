/*
 * Exports section extracts from a set of papers as per-paper markdown files, plus a comparison
 * index in markdown and CSV. The base batch first calls prepare, which fills missing metadata from
 * the library catalog. Each paper then goes through extract, which parses its reading AST, falls
 * back to the PDF's author field, and writes sections/<name>.md. indexMarkdown and the row-based
 * writeCompanions both run rows through sorted, so the index and the CSV list papers in the same
 * order, and finished reports the total of canonical sections to analytics.
 */
package com.bradania.desktop.export

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperMetadata
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.reading.ReadingAstCache
import java.io.File
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Batch helpers for workflows that extract more than one paper. The per-paper
 * loop lives in [PaperBatch]; SectionBatch adds the row ordering and the
 * extract writers.
 */
class SectionBatch(scope: CoroutineScope) : PaperBatch<SectionExport.Paper>(scope) {
    companion object {
        /**
         * One lazily built instance on the Default dispatcher; with a SupervisorJob, a failing
         * child coroutine does not cancel its siblings.
         */
        val shared: SectionBatch by lazy {
            SectionBatch(CoroutineScope(SupervisorJob() + Dispatchers.Default))
        }

        /**
         * Splits on a semicolon or comma with any surrounding whitespace, or on a
         * whitespace-delimited "and". For example, "Ann Lee; Bo Chen and Cy Du" gives Ann Lee, Bo
         * Chen and Cy Du.
         */
        private val AUTHOR_SEPARATOR = Regex("\\s*[;,]\\s*|\\s+and\\s+")

        internal suspend fun withCatalogMetadata(papers: List<OpenPaper>): List<OpenPaper> {
            // Skips the catalog entirely when every paper already carries metadata.
            if (papers.all { it.metadata != null }) return papers
            val catalogStore = LibraryCatalogStore(
                context = DesktopPlatform.context,
                profileId = AccountStore.activeIdOrAnonymous,
            )
            // Each distinct group catalog is loaded once, and a null groupId is looked up as an
            // empty string. A load that throws or returns null is skipped, so its papers keep null
            // metadata. A document id found in several catalogs keeps the entry from the last one.
            val metadataByDocument = papers
                .map { it.groupId.orEmpty() }
                .distinct()
                .fold(HashMap<String, PaperMetadata>()) { acc, groupId ->
                    val catalog = runCatching { catalogStore.load(groupId) }.getOrNull() ?: return@fold acc
                    catalog.documents.forEach { doc ->
                        acc[doc.id] = PaperMetadata(
                            authors = doc.authorNames.ifEmpty { doc.authors.split(", ").filter(String::isNotBlank) },
                            year = doc.year,
                            source = doc.source,
                            doi = doc.doi,
                            arxiv = doc.arxiv,
                        )
                    }
                    acc
                }
            // Existing metadata is never overwritten, and the list keeps its order and length.
            return papers.map { paper ->
                if (paper.metadata != null) {
                    paper
                } else {
                    metadataByDocument[paper.documentId]?.let { paper.copy(metadata = it) } ?: paper
                }
            }
        }

        internal fun sorted(
            rows: List<PaperBatch.Row<SectionExport.Paper>>,
        ): List<PaperBatch.Row<SectionExport.Paper>> {
            // Because false sorts before true, rows with a result come first, then rows with more
            // canonical sections, then rows by lowercased title. For example, results with 5 and 3
            // sections and one failed row sort as 5, 3, failed.
            val order = compareBy<PaperBatch.Row<SectionExport.Paper>> { it.result == null }
                .thenByDescending { it.result?.sections?.canon?.size ?: 0 }
                .thenBy { it.result?.paper?.title?.lowercase() ?: "" }
            return rows.sortedWith(order)
        }
}

    /**
     * Writes `text` to `file`, creating the parent directories first.
     */
    suspend fun extract(file: File, text: String) {
        withContext(Dispatchers.IO) {
            // parentFile is null for a bare file name, in which case no directory is created
            // before the write.
            file.parentFile?.mkdirs()
            file.writeText(text)
        }
    }

    /**
     * Writes a comparison matrix's CSV companion as `comparison.csv` in `dir`.
     */
    suspend fun writeCompanions(dir: File, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            File(dir, "comparison.csv").writeBytes(bytes)
        }
    }

    override val indexFileName = "comparison.md"

    override suspend fun prepare(papers: List<OpenPaper>): List<OpenPaper> = withCatalogMetadata(papers)

    override suspend fun extract(
        doc: OpenPdfDocument,
        paper: OpenPaper,
        dir: File,
        name: String,
    ): SectionExport.Paper {
        val ast = ReadingAstCache.astJson(doc, paper.fileId, paper.file, FigureTableExtractor.cacheDir())
        val record = SectionExtractor.parse(ast)
        val resolved =
            if (paper.metadata != null) {
                paper
            } else {
                // Fall back to the PDF's own author field when the catalog had nothing.
                val authors = infoAuthors(doc)
                // Only the author list is filled in here; year, source, DOI and arXiv stay null.
                if (authors != null) paper.copy(metadata = PaperMetadata(authors, null, null, null, null)) else paper
            }
        // Section files go in a "sections" subfolder of the batch directory, which the writer
        // creates if it is missing.
        val file = File(File(dir, "sections"), "$name.md")
        val markdown = SectionExport.paperMarkdown(resolved, record)
        extract(file, markdown)
        return SectionExport.Paper(
            paper = resolved,
            sections = record,
            file = file,
            pages = doc.pageCount(),
        )
    }

    private suspend fun infoAuthors(doc: OpenPdfDocument): List<String>? {
        val info = doc.documentMeta() ?: return null
        val author = info.author ?: return null
        // Pieces are trimmed and empty ones dropped. If nothing is left, the method returns null
        // and the paper keeps no metadata.
        val authors = AUTHOR_SEPARATOR.split(author).map { it.trim() }.filter(String::isNotEmpty)
        return authors.ifEmpty { null }
    }

    override fun indexMarkdown(rows: List<PaperBatch.Row<SectionExport.Paper>>, dir: File): String =
        SectionExport.comparisonMarkdown(sorted(rows), dir)

    override suspend fun writeCompanions(rows: List<PaperBatch.Row<SectionExport.Paper>>, dir: File) {
        // Rows without a result are left out, and the order matches the markdown index.
        val bytes = Csv.bytes(SectionExport.comparisonRows(sorted(rows).mapNotNull { it.result }, dir))
        withContext(Dispatchers.IO) { File(dir, "comparison.csv").writeBytes(bytes) }
    }

    override fun finished(outcome: PaperBatch.Outcome<SectionExport.Paper>) {
        // Sums canonical sections across completed papers. The fifth argument is true exactly when
        // that sum is zero.
        val items = outcome.done.sumOf { it.result!!.sections.canon.size }
        Analytics.exportCompleted(
            Analytics.ExportKind.SECTIONS,
            runScope,
            outcome.papers,
            items,
            items == 0,
            false,
        )
    }
}
