/*
 * Builds a prepared overlay layout from the parsed tree, the receiver's source blocks and fitting,
 * and the given units, deck flag and page turns.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.SlideReach
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationPageTurns

internal suspend fun ReaderTranslationPaint.laidOut(
    parsedAst: OverlayAst, shown: TranslationPageTurns, units: List<ReadingTranslationUnit>, deck: Boolean,
) = TranslationPageOverlayLayout.Prepared.of(
    parsedAst, sourceByReadingId, units, fitting, deck,
    shown, grounds?.reach(parsedAst, shown) ?: SlideReach.NONE,
)
