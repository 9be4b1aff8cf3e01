package com.bradania.zotero.reading.guide

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardPassage

/**
 * What the guide strip asks of the reader it is shown in. The reader builds one per session;
 * the strip only calls these.
 */
class ReadingGuideActions(
    /** Shows [ReadingGuideContext.Landing] on the reader's current surface. */
    val land: (ReadingGuideContext.Landing) -> Unit,
    /** Opens the figure beside the text. */
    val openFigureEvidence: () -> Unit,
    /** Highlights the current selection. */
    val highlightSelection: () -> Unit,
    val findField: (PaperCardField) -> Unit,
    val cancelFind: () -> Unit,
    /** Shows the highlight a field was found with. */
    val showFound: (PaperCardField) -> Unit,
    /** Lands on the passage a card sentence cites. */
    val openFieldMoment: (PaperCardPassage) -> Unit,
    val hasCard: () -> Boolean,
    val close: () -> Unit,
    /** The card's sentences for a field, each with its passage. */
    val cardQuotes: (PaperCardField) -> List<ReadingGuideCardQuote>,
    val openDefinition: (AbbreviationDefinition) -> Unit,
    /** Reading on without AI: the reader's own tools. */
    val keepReadingYourWay: () -> Unit,
    val openAISettings: () -> Unit,
    val openAIOnDeviceSettings: () -> Unit,
    val openAIGuide: () -> Unit,
    val ownKeyOffered: () -> Boolean,
    val isPdf: () -> Boolean,
    /** The text of the highlight a field was found with, or null. */
    val savedLineFor: (PaperCardField) -> String?,
)
