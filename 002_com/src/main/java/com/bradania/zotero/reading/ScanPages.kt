package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageScan
import com.bradania.zotero.pdf.fillsThePage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.bradania.mendeley.reading.ReadingDebug

/**
 * Scans the pages in order into [corpus]. The next page's scan runs
 * while the current page is added. Documents of eight pages or more
 * get a preview rendered from a snapshot taken after page 3.
 */
private suspend fun CoroutineScope.scanPages(
    corpus: AstExtractor.Corpus,
    pageCount: Int,
    throughCore: Ref.IntRef,
    doc: OpenPdfDocument,
    onPreview: (suspend (ByteArray) -> Unit)?,
    preview: Ref.ObjectRef<Job?>,
    core: CorePdfDocument?,
    stamps: AstExtractor.StampPageReader?,
    fileId: String,
    facts: ProfileFacts,
) {
    val anchors =
        sectionAnchorsByPage(corpus.embedded)
    var next =
        async {
            scanPage(
                doc,
                core,
                anchors,
                stamps,
                0,
            )
        }
    for (page in 0 until pageCount) {
        // Awaiting before starting the next scan keeps at most one scan ahead, so pages reach the
        // corpus strictly in order.
        val scan = next.await()
        // No scan is started past the last page.
        if (page + 1 < pageCount) {
            next =
                async {
                    scanPage(
                        doc,
                        core,
                        anchors,
                        stamps,
                        page + 1,
                    )
                }
        }
        // This counts the pages whose scan reported core glyphs.
        if (scan.throughCoreGlyphs) throughCore.element++
        // Char boxes are fetched only for pages where some line fills the page.
        val height =
            doc.pageHeightPoints(page)
        val fills =
            scan.lines.any {
                it.fillsThePage(
                    height,
                )
            }
        // When no line fills the page, char boxes stay null.
        val charBoxes = if (fills) doc.charBoxes(page) else null
        corpus.add(
            page = page,
            heightPoints = height,
            scan = scan,
            charBoxes = charBoxes,
        )
        // Page index 3 is the fourth page, and it has already been added, so the snapshot holds
        // pages 0 to 3. This runs at most once per document.
        if (onPreview != null && page == 3 && pageCount >= 8) {
            // The snapshot is taken before later pages are added, so the preview sees only those
            // first four pages.
            val snapshot = corpus.snapshot()
            preview.element =
                launch {
                    renderPreview(
                        doc = doc,
                        fileId = fileId,
                        snapshot = snapshot,
                        facts = facts,
                        preview = onPreview,
                    )
                }
        }
    }
}

/**
 * One page's scan: the core's glyphs when a core document is open, the
 * page scan with the page's section anchors, then the stamp reader's
 * pass over the page.
 */
private suspend fun scanPage(
    doc: OpenPdfDocument,
    core: CorePdfDocument?,
    anchors: Map<Int, List<SectionAnchor>>,
    stamps: AstExtractor.StampPageReader?,
    page: Int,
): PageScan {
    val sink = ReadingDebug.getSink()
    // Glyphs are null when no core document is open.
    val glyphs = core?.let { AstExtractor.pageGlyphs(it, page) }
    // A page with no section anchors gets an empty list.
    val pageAnchors =
        anchors[page] ?: emptyList()
    val scan = doc.pageScan(page, sink, glyphs, pageAnchors)
    // The stamp pass runs after the page scan, and the scan is returned either way.
    stamps?.read(page)
    return scan
}
