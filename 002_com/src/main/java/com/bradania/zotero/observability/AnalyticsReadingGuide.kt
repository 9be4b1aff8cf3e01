package com.bradania.zotero.observability

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideAIPlaces
import com.bradania.zotero.reading.guide.ReadingGuideLink

/** A boolean as the 0/1 string an event parameter carries. */
private fun flag(value: Boolean): String = if (value) "1" else "0"

/** The guide was offered for a paper. */
fun Analytics.guideOffered(paper: GuidePaper) {
    signal("Guide.offered", mapOf("paper" to paper.wire))
}

/** The guide was started, and from where. */
fun Analytics.guideStarted(paper: GuidePaper, via: GuideVia) {
    signal("Guide.started", mapOf("paper" to paper.wire, "via" to via.wire))
}

/** A reading pass was completed. [pass] is clamped to 1..3. */
fun Analytics.guidePassCompleted(pass: Int, paper: GuidePaper) {
    // Out-of-range passes are pinned to the ends, e.g. 0 reports "1" and 5 reports "3", so the
    // label set stays fixed at three values.
    signal(
        "Guide.passCompleted",
        mapOf("pass" to pass.coerceIn(1, 3).toString(), "paper" to paper.wire),
    )
}

/**
 * The reading summary was written.
 *
 * Its content is never carried here.
 */
fun Analytics.guideSummaryWritten(paper: GuidePaper) {
    signal("Guide.summaryWritten", mapOf("paper" to paper.wire))
}

/** A check verdict came back for a field, with its outcome and the [card] flag. */
fun Analytics.guideItemChecked(field: PaperCardField, outcome: GuideOutcome, paper: GuidePaper, card: Boolean) {
    // Field, outcome and paper travel as fixed labels and the card flag as "1" or "0", so no free
    // text from the check reaches the event.
    signal(
        "Guide.itemChecked",
        mapOf(
            "field" to field.key,
            "outcome" to outcome.wire,
            "paper" to paper.wire,
            "card" to flag(card),
        ),
    )
}

/** A field was found at a level, with the [card] flag. */
fun Analytics.guideItemFound(field: PaperCardField, level: ReadingGuide.CheckLevel, paper: GuidePaper, card: Boolean) {
    // Same shape as the check event, with the level label in place of the outcome.
    signal(
        "Guide.itemFound",
        mapOf(
            "field" to field.key,
            "level" to level.wire,
            "paper" to paper.wire,
            "card" to flag(card),
        ),
    )
}

/** The paper was read, with the [card] flag. */
fun Analytics.guidePaperRead(paper: GuidePaper, card: Boolean) {
    signal("Guide.paperRead", mapOf("paper" to paper.wire, "card" to flag(card)))
}

/**
 * The reader's own words were recorded for a field - which mode, and on which paper.
 *
 * The words themselves are never carried here.
 */
fun Analytics.guideOwnWordsWritten(field: PaperCardField, mode: ReadingGuide.OwnWordsMode, paper: GuidePaper) {
    // Only the field key, the mode label and the paper label are sent; nothing the reader typed is
    // passed in, so it cannot be sent.
    signal(
        "Guide.ownWordsWritten",
        mapOf("field" to field.key, "mode" to mode.wire, "paper" to paper.wire),
    )
}

/** The reader compared a field with the card. */
fun Analytics.guideComparedWithCard(field: PaperCardField, paper: GuidePaper) {
    // The card's content is not passed in; only the field key and paper label are sent.
    signal("Guide.comparedWithCard", mapOf("field" to field.key, "paper" to paper.wire))
}

/** A definition was opened, from the strip (`STRIP`) or the menu (`MENU`). */
fun Analytics.guideDefinitionOpened(via: GuideDefinitionVia, paper: GuidePaper) {
    signal("Guide.definitionOpened", mapOf("via" to via.wire, "paper" to paper.wire))
}

/** A quote was translated. Only a fixed label for which control was used travels. */
fun Analytics.guideQuoteTranslated(quote: GuideQuote, paper: GuidePaper) {
    // The quoted text is not a parameter, so only the control label and paper label can be sent.
    signal("Guide.quoteTranslated", mapOf("quote" to quote.wire, "paper" to paper.wire))
}

/** The role marks were shown or hidden. */
fun Analytics.guideRoleMarksSet(shown: Boolean) {
    // Carries no paper label, so the setting is reported on its own.
    signal("Guide.roleMarksSet", mapOf("shown" to flag(shown)))
}

/** The AI places were shown, and the [reason] why. */
fun Analytics.guideAIPlacesShown(reason: ReadingGuideAIPlaces.Reason) {
    // Carries no paper label; only the reason's wire label is sent.
    signal("Guide.aiPlacesShown", mapOf("reason" to reason.wire))
}

/** An AI place was chosen. */
fun Analytics.guideAIPlaceChosen(choice: ReadingGuideAIPlaces.Way) {
    signal("Guide.aiPlaceChosen", mapOf("choice" to choice.wire))
}

/** A guide link was followed, by which way and to which destination. */
fun Analytics.guideLinkOpened(via: ReadingGuideLink.Via, open: ReadingGuideLink.Open) {
    // Only the two wire labels are sent, never the link target itself.
    signal("Guide.linkOpened", mapOf("via" to via.wire, "open" to open.wire))
}
