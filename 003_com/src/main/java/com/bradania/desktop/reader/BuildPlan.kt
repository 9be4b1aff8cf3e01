package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.TranslationPageOverlayLayout

/** Builds the paint plan from the stored layout inputs and the current texts and cut units. */
internal fun ReaderTranslationPaint.buildPlan(
    ast: OverlayAst,
    texts: Map<String, String>,
    cut: Set<String>,
    label: TranslationAILabel,
): TranslationPageOverlayLayout.Plan? =
    TranslationPageOverlayLayout.plan(
        ast, sourceByReadingId, translation.units, texts, cut,
        fitting, ground, bodySize, label,
    )
