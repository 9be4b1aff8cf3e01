package com.bradania.mendeley.reading

import com.bradania.mendeley.pdf.OpenPdfDocument
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Scans each page, prefetching the scan of page N+1 while page N is added to
 * the corpus. After page 3 of a document with at least 8 pages, launches an
 * AST preview built from a snapshot of the corpus.
 */
internal suspend fun CoroutineScope.scanPages(
    pageCount: Int,
    corpus: AstExtractor.Corpus,
    doc: OpenPdfDocument,
    onPreview: (suspend (ByteArray) -> Unit)?,
    preview: Ref.ObjectRef<Job?>,
    fileId: String,
) {
    // The first page's scan starts before the loop, so every iteration has a pending scan to
    // await.
    var next = async { doc.pageScan(0, ReadingDebug.sink) }
    for (i in 0 until pageCount) {
        val scan = next.await()
        // Start the scan of page i+1 before adding page i. The scan then overlaps the corpus work,
        // and the guard stops any scan past the last page.
        if (i + 1 < pageCount) next = async { doc.pageScan(i + 1, ReadingDebug.sink) }
        corpus.add(
            i,
            doc.pageHeightPoints(i).toFloat(),
            scan,
        )
        if (onPreview != null && i == 3 && pageCount >= 8) {
            // The snapshot fixes the preview input at pages 0–3, so pages added later do not reach
            // it.
            val snapshot = corpus.snapshot()
            // The job is stored in the ref so the caller can reach it.
            preview.element = launch {
                // A null result skips the callback.
                AstExtractor.previewAst(doc, fileId, snapshot)?.let { ambient -> onPreview(ambient) }
            }
        }
    }
}
