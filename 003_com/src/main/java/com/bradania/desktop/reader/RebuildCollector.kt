/*
 * Each emitted pair of texts and cut set rebuilds the paint against the one parsed AST fixed when
 * the collector is made.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst
import kotlinx.coroutines.flow.FlowCollector

internal class RebuildCollector(
    private val paint: ReaderTranslationPaint,
    private val parsedAst: OverlayAst,
) : FlowCollector<Pair<Map<String, String>, Set<String>>> {
    override suspend fun emit(pair: Pair<Map<String, String>, Set<String>>) {
        val (texts, cut) = pair
        // Only texts and cut vary between emissions; the AST stays the same.
        paint.rebuild(parsedAst, texts, cut)
    }
}
