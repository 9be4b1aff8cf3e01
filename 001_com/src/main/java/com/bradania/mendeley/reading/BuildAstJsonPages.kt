package com.bradania.mendeley.reading

import com.bradania.mendeley.core.CorePdfDocument
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PageScan
import com.bradania.mendeley.pdf.fillsThePage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Streams through every page and folds each scan into [corpus], together with the
 * page height, the character boxes and the shown box where a page needs them.
 * On page 3 of a document of at least 8 pages, when [onPreview] is set, a
 * skeleton preview is launched from a snapshot of the corpus and stored in [preview].
 */
internal suspend fun CoroutineScope.buildAstJsonPages(
    corpus: AstExtractor.Corpus,
    pageCount: Int,
    throughCore: Ref.IntRef,
    doc: OpenPdfDocument,
    filedTurns: LinkedHashMap<Int, Int>,
    onPreview: (suspend (ByteArray) -> Unit)?,
    preview: Ref.ObjectRef<Job?>,
    core: CorePdfDocument?,
    stamps: AstExtractor.StampPageReader?,
    fileId: String,
    facts: ProfileFacts,
) {
    val anchors = sectionAnchorsByPage(corpus.embedded)
    // Prefetch: the scan of page n+1 runs concurrently while page n is folded
    // into the corpus.
    var next = async { pageScan(doc, core, anchors, stamps, 0) }
    for (page in 0 until pageCount) {
        // Scans are awaited in page order, so corpus.add always receives pages 0, 1, 2 … in
        // sequence.
        val scan = next.await()
        // Starting the next scan before this page is folded keeps at most one scan in flight; the
        // last page starts none, so no await is left dangling.
        if (page + 1 < pageCount) next = async { pageScan(doc, core, anchors, stamps, page + 1) }
        if (scan.throughCoreGlyphs) throughCore.element++
        // Non-zero filed quarter-turns are recorded per page.
        val filed = doc.filedQuarterTurns(page)
        // A filed value of null or 0 leaves the page out of filedTurns, so later lookups return
        // null for it.
        if (filed != null && filed != 0) filedTurns[page] = filed
        val pageHeight = AstExtractor.pageSpaceHeight(doc, page, filed)
        // Character boxes are read only for pages with a line that fills the page.
        val chars = if (scan.lines.any { it.fillsThePage(pageHeight) }) doc.charBoxes(page) else null
        // The media box is read only for pages with a line shown under a turn.
        val shown = if (scan.lines.any { it.shownTurns != 0 }) doc.mediaBox(page)?.let(Box::of) else null
        // The corpus is fed once per page, in order; the preview snapshot below sees only pages 0
        // to 3.
        corpus.add(page, pageHeight, scan, chars, shown)
        // Skeleton preview, built while the remaining pages are still being read.
        if (onPreview != null && page == 3 && pageCount >= 8) {
            // The snapshot is taken before launch, so later corpus.add calls do not change what
            // the preview builds from.
            val previewAst = corpus.snapshot()
            // The preview job runs in this scope alongside the remaining scans and is stored so
            // the caller can await or cancel it.
            preview.element = launch {
                previewJob(doc, fileId, previewAst, facts, onPreview)
            }
        }
    }
}

private suspend fun pageScan(
    doc: OpenPdfDocument,
    core: CorePdfDocument?,
    anchors: Map<Int, List<SectionAnchor>>,
    stamps: AstExtractor.StampPageReader?,
    page: Int,
): PageScan {
    val debug = ReadingDebug.sink
    val glyphs = core?.let { AstExtractor.pageGlyphs(it, page) }
    return doc.pageScan(page, debug, glyphs, anchors[page].orEmpty()).also {
        // The stamp reader reads the page before the scan is returned.
        stamps?.read(page)
    }
}
