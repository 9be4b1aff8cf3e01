package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.TranslationPageOverlayLayout

/**
 * The layout baseline every rebuild shares: measures the body size, builds the ground
 * over every unit, and publishes the per-page unit regions and page indexes.
 */
internal fun ReaderTranslationPaint.applyLayout(
    parsedAst: OverlayAst,
    units: List<ReadingTranslationUnit>,
) {
    // bodySize is stored as measured, possibly null; only the ground falls back to 12.
    bodySize = TranslationPageOverlayLayout.bodyFontSize(parsedAst, fitting)
    val currentBody = bodySize ?: 12f
    ground = TranslationPageOverlayLayout.ground(units, parsedAst, sourceByReadingId, currentBody)
    // Regions are kept and reused below, so unitsByPage is always derived from the same regions
    // that were just published.
    val regions = TranslationPageOverlayLayout.unitRegionsByPage(parsedAst, sourceByReadingId, units)
    unitRegionsByPage = regions
    unitsByPage = TranslationPageOverlayLayout.unitsByPage(regions)
}
