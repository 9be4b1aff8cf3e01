/*
 * Builds a layout plan from the caller's tree, texts, cut set and label, plus the receiver's
 * source blocks, units, fitting, ground, body size, slides and turns.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.TranslationPageOverlayLayout

internal fun ReaderTranslationPaint.planLayout(
    ast: OverlayAst, texts: Map<String, String>, cut: Set<String>, label: TranslationAILabel?,
): TranslationPageOverlayLayout.Plan =
    TranslationPageOverlayLayout.plan(
        ast, sourceByReadingId, translation.units, texts, cut,
        fitting, ground, bodySize, label, slides, turns,
    )
