package com.bradania.desktop.reader

import com.bradania.zotero.pdf.OpenPdfDocument

class ReaderState {

    /** Which read surface is showing: the paginated PDF or the reading view. */
    enum class Mode { PDF, READING }

    /** Incremented on every reading reveal and handed along as the reveal's serial. */
    private var scrollSerial: Long = 0

    /** Reveals [target] in the reading view. A reading-mode target switches from the PDF to the
     *  reading when that surface is unlocked or free. Once the reading is ready, the owning block
     *  is posted as a [ReadingReveal] and true is returned; otherwise the view falls back to the
     *  PDF (unless the split is on screen) and false is returned. */
    private suspend fun revealInReading(
        target: com.bradania.zotero.reader.ReaderTarget,
        page: Int,
        rows: List<com.bradania.zotero.annotations.StoredHighlight>,
    ): Boolean {
        // Only a reading-mode target switches the surface over, and only when it is available.
        val forced = target.mode == com.bradania.zotero.reader.NoteSource.Mode.READING
        if (forced && mode == Mode.PDF && !readingSplitShown &&
            (com.bradania.zotero.billing.BillingStore.entitlements.isUnlocked || freeSurface)
        ) {
            toggleMode()
        }
        // Wait out the Idle/Loading states of the reading, for at most 8 seconds.
        if (mode == Mode.READING && (forced || !readingSplitShown)) {
            // On timeout the loop just stops, and the Ready check below decides the outcome.
            kotlinx.coroutines.withTimeoutOrNull(8_000) {
                while (readingStatus == ReadingStatus.Loading ||
                    readingStatus == ReadingStatus.Idle
                ) kotlinx.coroutines.delay(20)
            }
        } else return false
        // Reaching here with Error or a still-loading status means the reveal failed.
        if (readingStatus != ReadingStatus.Ready) {
            // Reveal didn't land: fall back to the PDF unless the split is already on screen.
            if (!readingSplitShown) mode = Mode.PDF
            return false
        }
        // Without a block on the target, fall back to the first row's anchor block.
        val blockId = target.blockId ?: rows.firstOrNull()?.anchorBlockId
        // A fresh serial makes each reveal distinct even when block, page and row repeat, so a
        // repeated request is not seen as unchanged.
        readingReveal = ReadingReveal(
            blockId = blockId,
            page = page,
            anchor = if (forced) target.range else null,
            rowKey = rows.firstOrNull()?.id,
            serial = ++scrollSerial,
        )
        return true
    }

    /** Goes to the row on [page] (or the first row), scrolls to its rects, opens its note or
     *  selects the annotation, then flashes the rects of every row on that page. */
    private fun revealAnnotation(rows: List<com.bradania.zotero.annotations.StoredHighlight>, page: Int) {
        // Prefer a row on the requested page; rows.first() throws on an empty list, so callers
        // must pass at least one row.
        val hit = rows.firstOrNull { it.pageIndex == page } ?: rows.first()  // same-page hit leads
        goToPage(hit.pageIndex)
        // The larger of top and bottom is taken because rects may store either edge as the higher
        // one.
        scrollTo(hit.pageIndex, top = hit.pageRects.maxOfOrNull { maxOf(it.top, it.bottom) }, smooth = true)
        if (hit.kind == "sticky_note") showNote(hit.id) else selectAnnotation(hit.id)
        flash(
            ShownTarget(
                hit.pageIndex,
                rows.filter { it.pageIndex == hit.pageIndex }.flatMap { it.pageRects },
            ),
        )
    }

    private suspend fun revealWords(
        doc: OpenPdfDocument,
        page: Int,
        target: com.bradania.zotero.reader.ReaderTarget,
    ) {
        val rects = locateWords(doc, page, target)
        goToPage(page)
        if (rects.isNotEmpty()) {
            scrollTo(page, top = rects.maxOf { maxOf(it.top, it.bottom) }, smooth = true)
            flash(ShownTarget(page, rects))
        }
    }
}
