/*
 * Plans the translated overlay labels for a page using desktop text measurement. Preparation
 * derives a ground and body size, planning places the labels from those, and optional paint
 * grounds set the reach beforehand and ground the items afterwards.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.translation.OverlayTextMeasureDesktop
import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.SlidePaintGrounds
import com.bradania.mendeley.translation.SlideReach
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.TranslationExportTexts
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationPageTurns
import com.bradania.mendeley.translation.TranslationTextFitting

/** Plans the overlay labels with desktop text measuring; when paint grounds are given, the planned
 * items are grounded on them, falling back to the plain plan if grounding yields nothing. */
suspend fun planLayout(
    grounds: SlidePaintGrounds?,
    ast: OverlayAst,
    turns: TranslationPageTurns,
    sourceByReadingId: Map<String, String>,
    units: List<ReadingTranslationUnit>,
    slides: Boolean,
    texts: TranslationExportTexts,
    label: TranslationAILabel?,
): List<TranslationPageOverlayLayout.Item> {
    // One fitting instance serves both preparation and planning, so both measure text identically.
    val fitting = TranslationTextFitting(OverlayTextMeasureDesktop)
    // Without grounds the reach is SlideReach.NONE.
    val reach = grounds?.reach(ast, turns) ?: SlideReach.NONE
    // Must run before planning, since it supplies the ground and body size passed below.
    val prepared = TranslationPageOverlayLayout.Prepared.of(ast, sourceByReadingId, units, fitting, slides, turns, reach)
    val plan = TranslationPageOverlayLayout.plan(
        ast = ast, sourceByReadingId = sourceByReadingId, units = units, translations = texts.entries,
        cutUnits = texts.cutUnits, fitting = fitting, ground = prepared.ground, bodySize = prepared.bodySize, label = label,
        slides = slides, turns = turns,
    )
    // Falls back to the plain items both when grounds is null and when grounded returns null.
    return grounds?.grounded(plan.items) ?: plan.items
}
