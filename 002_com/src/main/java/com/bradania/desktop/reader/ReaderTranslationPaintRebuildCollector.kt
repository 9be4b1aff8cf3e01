package com.bradania.desktop.reader

import com.bradania.zotero.translation.OverlayAst
import kotlinx.coroutines.flow.FlowCollector

/** Rebuilds the overlay from the parsed AST on each change of translated texts and cut set. */
internal class ReaderTranslationPaintRebuildCollector(
    private val paint: ReaderTranslationPaint,
    private val parsedAst: OverlayAst,
) : FlowCollector<Pair<Map<String, String>, Set<String>>> {
    override suspend fun emit(value: Pair<Map<String, String>, Set<String>>) {
        // The pair carries translated texts by key and the cut set; both are passed together so
        // one rebuild sees a consistent snapshot.
        val (texts, cut) = value
        paint.rebuild(parsedAst, texts, cut)
    }
}
