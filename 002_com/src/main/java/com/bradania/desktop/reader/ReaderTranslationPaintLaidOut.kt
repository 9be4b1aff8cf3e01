package com.bradania.desktop.reader

import com.bradania.zotero.translation.OverlayAst
import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.TranslationPageOverlayLayout
/** Prepares the page overlay layout for the parsed AST and the given units. */
internal class ReaderTranslationPaintLaidOut(
    private val parsedAst: OverlayAst,
    private val paint: ReaderTranslationPaint,
    private val units: List<ReadingTranslationUnit>,
) {
    fun run(): TranslationPageOverlayLayout.Prepared {
        // Sources, units and fitting are read from the paint at call time, so each run reflects
        // its current values.
        return TranslationPageOverlayLayout.Prepared.of(
            parsedAst,
            paint.sourceByReadingId,
            units,
            paint.fitting,
        )
    }
}
