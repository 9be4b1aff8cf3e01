/*
 * Gathers the text that a paper's rename classification needs, all from one PDFium open. It reads
 * link URIs from the front pages, the document metadata, the raw text of the front pages plus the
 * last page, and the lines of the first page with their font sizes. outcome reads the file and
 * passes the result, possibly null, straight to PaperRenameService.outcome. Each page-level read
 * is wrapped, so one bad page leaves a gap instead of aborting the read, and the document is
 * closed in a finally.
 */
package com.bradania.zotero.rename

import com.bradania.mendeley.rename.PaperPdfText
import com.bradania.mendeley.rename.PaperRenameService
import com.bradania.mendeley.rename.nullIfBlank
import com.bradania.zotero.pdf.PdfiumEngine
import java.io.File

/**
 * Reads a PDF's paper-relevant text and PDF metadata via [PdfiumEngine] and feeds it
 * to the rename pipeline.
 *
 * Text, links, and metadata all come from the same PDFium document open. The
 * classification itself happens in [PaperRenameService.outcome].
 *
 * Pages whose text cannot be read contribute empty text rather than failing the
 * whole read, and U+FFFE in the extracted text is normalised to a hyphen.
 */
internal object PdfiumPaperReader {

    /**
     * Read a PDF from [file] and classify it through [service].
     */
    suspend fun outcome(
        file: File,
        originalFilename: String,
        service: PaperRenameService,
    ): PaperRenameService.Outcome? {
        val pdf = read(file)
        // A null from read is passed on unchanged rather than handled here.
        return service.outcome(pdf, originalFilename)
    }

    /**
     * Returns null when the document cannot be opened.
     *
     * @param frontPageCount how many leading pages to read. The last page is read as
     *   well when it lies beyond them.
     */
    suspend fun read(file: File, frontPageCount: Int = 2): PaperPdfText? {
        // Any failure to open yields null rather than throwing.
        val doc = runCatching { PdfiumEngine.open(file) }.getOrNull() ?: return null
        return try {
            // If the page count cannot be read, treat it as zero. Every page range is then empty
            // and no page calls are made.
            val total = runCatching { doc.pageCount() }.getOrDefault(0)
            // Example: frontPageCount 2 on a 1-page document gives 0 until 1, so only page 0 is
            // read and no last page is added.
            val frontPages = 0 until minOf(frontPageCount, total)

            // A page whose links cannot be read adds no URIs, and the other pages still contribute
            // theirs.
            val uris = frontPages.flatMap {
                runCatching { doc.pageLinkUris(it) }.getOrDefault(emptyList())
            }

            val meta = doc.documentMeta()
            val pages = frontPages.toMutableList()
            // Read the last page too, but only when it lies past the front pages, so it is never
            // read twice. With 2 front pages and 10 total, pages 0, 1 and 9 are read.
            if (total > frontPageCount) {
                pages.add(total - 1)
            }
            val layoutText = pages.map { index ->
                runCatching { doc.pageRawText(index) }.getOrDefault("").replace('\uFFFE', '-')
            }.joinToString("\n")

            PaperPdfText(
                linkUrls = uris,
                title = meta?.title.nullIfBlank(),
                subject = meta?.subject.nullIfBlank(),
                keywords = meta?.keywords.nullIfBlank(),
                searchableText = layoutText,
                firstPageRuns = if (total <= 0) {
                    emptyList()
                } else {
                    // Lines of the first page with the font size of each.
                    runCatching {
                        doc.pageScan(0).lines.map { PaperPdfText.TextRun(it.fontSize, it.text) }
                    }.getOrDefault(emptyList())
                },
            )
        } finally {
            // Close the document on every path, including an exception from documentMeta, which is
            // not wrapped.
            doc.close()
        }
    }
}
