/*
 * Draws the reading guide's bottom strip from a ReadingGuideSession, turning every tap into a call
 * on ReadingGuideActions and taking all visible text from ReadingGuideWords keys. The top row
 * always shows the step line and a close button. The field chips, the current find and the
 * abbreviation shortcuts appear only once the walk has started. The AI-places prompt is local
 * state: an effect fills it the first time a paper is shown without a card, and picking any of its
 * ways clears it.
 */
package com.bradania.zotero.reading.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.observability.guideAIPlaceChosen
import com.bradania.zotero.observability.guideAIPlacesShown

/**
 * The guide strip at the foot of the reader: the step the walk stands at and where it lands,
 * the card fields to find, the paper's abbreviations and, once, the places AI can come from.
 */
@Composable
fun ReadingGuideStripView(
    session: ReadingGuideSession,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
    modifier: Modifier = Modifier,
) {
    // Local copies so the step, context and field being found stay the same throughout one pass of
    // drawing.
    val state = session.state
    val context = session.context
    val finding = session.findingField
    // Asked once per paper and only without a card; a reason that comes back is the one-time prompt.
    var aiPlaces by remember(session.paperKey) { mutableStateOf<ReadingGuideAIPlaces.Reason?>(null) }
    // Keyed on the paper, so switching papers runs the check again; the remember above uses the
    // same key, so a prompt from the previous paper is dropped first.
    LaunchedEffect(session.paperKey) {
        if (!actions.hasCard()) {
            // Analytics is logged only when a reason comes back; a null from the session or a
            // missing aiPlacesReason leaves the prompt hidden.
            aiPlaces = session.aiPlacesReason?.invoke()?.also { Analytics.guideAIPlacesShown(it) }
        }
    }
    // FIGURES always points at the first figure, FIGURE_LINKS at the one figureIndex names; an
    // index past the list, or no context, gives null and no figure button.
    val figure = when (state.step) {
        ReadingGuide.Step.FIGURES -> context?.figures?.firstOrNull()
        ReadingGuide.Step.FIGURE_LINKS -> context?.figures?.getOrNull(state.figureIndex)
        else -> null
    }
    // The context's landing for the step wins; only when it has none does the chosen figure's own
    // landing serve, so Go can still appear on figure steps.
    val landing = context?.landing(state.step) ?: figure?.landing

    Surface(
        modifier.widthIn(max = 760.dp),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stepLine(state, figure, words),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Before the walk starts the strip offers Start instead of Go; after it starts, Go
                // is shown only when there is somewhere to land.
                if (!state.isStarted) {
                    TextButton(onClick = { session.show(GuideVia.OFFER) }) { Text(words.text("reader.guide.start")) }
                } else if (landing != null) {
                    TextButton(onClick = { actions.land(landing) }) { Text(words.text("reader.guide.go")) }
                }
                // The evidence button needs both a figure for this step and a PDF document.
                if (figure != null && actions.isPdf()) {
                    TextButton(onClick = actions.openFigureEvidence) { Text(words.text("reader.guide.figure.evidence")) }
                }
                TextButton(onClick = actions.close) { Text(words.close()) }
            }
            if (state.isStarted) {
                FieldRow(state, finding, words, actions)
                if (finding != null) Finding(finding, words, actions)
                // The definitions row is left out entirely when there is no context or the paper
                // has no abbreviations.
                val definitions = context?.abbreviations?.definitions.orEmpty()
                if (definitions.isNotEmpty()) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(words.text("reader.guide.definition.go"), style = MaterialTheme.typography.labelMedium)
                        for (definition in definitions) {
                            TextButton(onClick = { actions.openDefinition(definition) }) { Text(definition.shortForm) }
                        }
                    }
                }
            }
            // Picking any way logs it and sets aiPlaces to null before navigating, so the prompt
            // disappears at once and the effect does not bring it back while the paper key is
            // unchanged.
            aiPlaces?.let { reason ->
                Text(words.text("reader.guide.ai.places.${reason.wire}"), style = MaterialTheme.typography.bodySmall)
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // The offered ways depend on the reason and on whether an own key is offered,
                    // so the row can differ between papers.
                    for (way in ReadingGuideAIPlaces.ways(reason, actions.ownKeyOffered())) {
                        TextButton(onClick = {
                            Analytics.guideAIPlaceChosen(way)
                            aiPlaces = null
                            when (way) {
                                ReadingGuideAIPlaces.Way.ON_DEVICE -> actions.openAIOnDeviceSettings()
                                ReadingGuideAIPlaces.Way.OWN_KEY -> actions.openAISettings()
                                ReadingGuideAIPlaces.Way.OWN_KEY_GUIDE -> actions.openAIGuide()
                                ReadingGuideAIPlaces.Way.OWN_WAY -> actions.keepReadingYourWay()
                            }
                        }) { Text(words.text("reader.guide.ai.way.${way.wire}")) }
                    }
                }
            }
        }
    }
}

/** The line for the step the walk stands at; a figure step names its figure when there is one. */
private fun stepLine(state: ReadingGuide.State, figure: ReadingGuideContext.Figure?, words: ReadingGuideWords): String =
    when (state.step) {
        // With a figure, its label fills the line; a FIGURE_LINKS step whose index found no figure
        // falls back to the general wording.
        ReadingGuide.Step.FIGURE_LINKS ->
            figure?.let { words.text("reader.guide.next.figure", it.label) } ?: words.text("reader.guide.next.figure_links")
        // FIVE_ITEMS names the next field still to find and switches to the done line once
        // nextUnfound is null.
        ReadingGuide.Step.FIVE_ITEMS ->
            state.nextUnfound?.let { words.text("reader.guide.next.find", words.fieldName(it)) }
                ?: words.text("reader.guide.next.done")
        else -> words.text("reader.guide.next.${state.step.wire}")
    }

/** One chip per card field, in its colour: find it, stop finding it, or show where it was found. */
@Composable
private fun FieldRow(
    state: ReadingGuide.State,
    finding: PaperCardField?,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    // Scrolls sideways so every PaperCardField gets a chip whatever the strip width.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (field in PaperCardField.entries) {
            val found = state.isFound(field)
            // The field's guide colour, split into three channels for the chip's dot.
            val (r, g, b) = ReadingGuide.rgb(ReadingGuide.color(field))
            FilterChip(
                selected = finding == field || found,
                onClick = {
                    when {
                        // Order matters: the field being found is checked first, so tapping it
                        // cancels the find even when it was already found; a found field shows its
                        // place, and any other field starts a find.
                        finding == field -> actions.cancelFind()
                        found -> actions.showFound(field)
                        else -> actions.findField(field)
                    }
                },
                label = { Text(words.fieldName(field)) },
                leadingIcon = { Box(Modifier.size(10.dp).background(Color(r, g, b), CircleShape)) },
            )
        }
    }
}

/** The field being found: what was saved for it before, the card's sentences, and the find controls. */
@Composable
private fun Finding(field: PaperCardField, words: ReadingGuideWords, actions: ReadingGuideActions) {
    // A line saved earlier for the field is shown first, in quotes and italics, clipped to two
    // lines.
    actions.savedLineFor(field)?.let { line ->
        Text("“$line”", style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    // Card sentences are listed only when a card exists; each one is tappable only when it carries
    // a passage to open.
    if (actions.hasCard()) {
        for (quote in actions.cardQuotes(field)) {
            val passage = quote.passage
            Text(
                quote.sentence,
                if (passage != null) Modifier.clickable { actions.openFieldMoment(passage) } else Modifier,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // Both find controls are always shown, card or not.
    Row {
        TextButton(onClick = actions.highlightSelection) { Text(words.text("reader.guide.find.highlight")) }
        TextButton(onClick = actions.cancelFind) { Text(words.text("reader.guide.find.cancel")) }
    }
}
