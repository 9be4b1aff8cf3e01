/*
 * Connects a reading-guide session to the reader. When a session exists, effects keyed on the
 * session and the paper's file id open the guide for the paper and follow a queued link or show a
 * due recall. Snapshot flows keep the session's context, role-mark preference and normalization in
 * step with reader state. The strip is drawn at the bottom only for the current non-empty key. The
 * actions send strip callbacks either to `ReaderState` (landing, tools, annotation) or to the
 * session (find, close), and helper functions handle the multi-step cases.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.desktop.course.DesktopCourse
import com.bradania.desktop.ui.SettingsCategory
import com.bradania.desktop.ui.SettingsRequest
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.desktop.ui.help.DesktopGuide
import com.bradania.zotero.ai.OwnKey
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.observability.GuideDefinitionVia
import com.bradania.zotero.reading.guide.AbbreviationDefinition
import com.bradania.zotero.reading.guide.ReadingGuideActions
import com.bradania.zotero.reading.guide.ReadingGuideCardQuote
import com.bradania.zotero.reading.guide.ReadingGuideContext
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.guide.ReadingGuidePrefs
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStripView
import com.bradania.zotero.reading.habit.ReadingHabitSignals

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * The wait is two seconds, and it runs only after opening, when the session says an offer is owed.
 */
private const val OFFER_DELAY_MS: Long = 2_000

@Composable
fun BoxScope.ReadingGuidePane(state: ReaderState) {
    // Without a session the pane renders nothing and starts none of the effects below.
    val session = state.readingGuide ?: return
    val key = state.paper.fileId
    var showingDownload by remember { mutableStateOf(false) }
    // The actions are remembered per state and session so they are not rebuilt on every
    // recomposition. The download callback only flips `showingDownload`, which shows the dialog at
    // the end.
    val actions = remember(state, session) {
        desktopGuideActions(state, session) { showingDownload = true }
    }

    // This effect restarts when the session or the file id changes. The hooks are set before the
    // empty-key check, so they are in place even when the session is never opened.
    LaunchedEffect(session, key) {
        state.guideFind.disarm()
        session.quoteTranslator = state.guideQuoteTranslator()
        session.astSource = { state.guideAst() }
        session.aiPlacesReason = { state.guideAIPlacesReason() }
        if (key.isEmpty()) return@LaunchedEffect
        session.open(key, state.freeSurface, state.paper.title, DesktopCourse.material(state.paper))
        // A link queued for this reader wins over recall; recall is shown only when there is
        // nothing to follow.
        val toFollow = ReadingGuideLinkInbox.takeForReader(key)
        if (toFollow != null) {
            session.follow(toFollow)
        } else {
            session.showRecallIfDue(ReadingHabitSignals.RecallVia.PAPER)
        }
        if (session.offerIsOwed) {
            delay(OFFER_DELAY_MS)
            // After the wait, the offer is made only if the session still holds this same paper.
            if (session.paperKey == key) session.makeOffer()
        }
    }
    LaunchedEffect(session, key) {
        session.followContext(
            key,
            isReady = { state.document != null },
            onReset = { state.guideFind.disarm() },
            awaitDocument = { snapshotFlow { state.document }.first { it != null } },
        )
    }
    LaunchedEffect(session, key) {
        // Follow links that arrive while the pane is already open.
        snapshotFlow { ReadingGuideLinkInbox.forReader }
            .collect { pending ->
                if (pending != null) ReadingGuideLinkInbox.takeForReader(key)?.let { link -> session.follow(link) }
            }
    }
    LaunchedEffect(session, state) {
        // Observe the finding field that the actions write.
        snapshotFlow { session.findingField }
            .collect(ReadingGuideFieldCollector(state, session))
    }
    LaunchedEffect(session, state) {
        if (state.freeSurface) return@LaunchedEffect
        // Only the set of highlight ids is watched, so adding or removing a highlight triggers
        // invalidation but editing one does not. Free surfaces skip this effect.
        snapshotFlow { state.annotations.highlights.map { highlight -> highlight.id }.toSet() }
            .collect { session.invalidateOutsideNormalization() }
    }
    LaunchedEffect(session) {
        snapshotFlow { ReadingGuidePrefs.roleMarksOff }
            .collect { off -> session.roleMarksOff = off }
    }
    LaunchedEffect(session, state) {
        snapshotFlow { state.mode }.collect { session.invalidateOutsideNormalization() }
    }
    // Mode changes feed two separate collectors: the one above invalidates normalization, and this
    // one hands the mode to `ReadingGuideModeCollector`.
    LaunchedEffect(session, state) { snapshotFlow { state.mode }.collect(ReadingGuideModeCollector(session)) }

    if (session.isShown && session.paperKey == key && key.isNotEmpty()) {
        Box(
            Modifier.align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 14.dp).fillMaxWidth(),
        ) {
            ReadingGuideStripView(
                session, DesktopReadingGuideWords, actions,
                Modifier.align(Alignment.BottomCenter),
            )
        }
    }

    if (showingDownload) {
        TranslationSettingsDialog(onDismiss = { showingDownload = false })
    }
}

private fun desktopGuideActions(
    state: ReaderState,
    session: ReadingGuideSession,
    openModelDownload: () -> Unit,
) = ReadingGuideActions(
    land = { landing -> state.landOnGuide(landing) },
    openFigureEvidence = { if (state.figureSlot.pinned == null) state.toggleFigureSlot() },
    highlightSelection = { state.annotateSelection("highlight") },
    findField = { field -> session.find(field) },
    cancelFind = { session.cancelFind() },
    showFound = { field -> showFound(state, session, field) },
    openFieldMoment = { passage ->
        session.context?.landing(passage)?.let { landing -> state.landOnGuide(landing) }
    },
    hasCard = { session.card { state.guideCard() } != null },
    close = { session.close() },
    cardQuotes = { field -> cardQuotes(state, session, field) },
    openDefinition = { definition -> landDefinition(state, session, definition, GuideDefinitionVia.STRIP) },
    keepReadingYourWay = {
        if (state.tool != ReaderState.Tool.PEN) state.toggleTool(ReaderState.Tool.PEN)
    },
    openAISettings = { SettingsRequest.open(SettingsCategory.AI) },
    openAIOnDeviceSettings = openModelDownload,
    openAIGuide = { DesktopGuide.open("first-api-key") },
    ownKeyOffered = { OwnKey.live?.isOffered ?: false },
    isPdf = { state.mode == ReaderState.Mode.PDF },
    savedLineFor = { field ->
        session.state.found[field.key]?.annotationID
            ?.let { id -> state.annotations.highlights.firstOrNull { it.id == id }?.text }
    },
)

/**
 * This does nothing if the field has no saved annotation id. If the id is set but its highlight is
 * gone, it falls back to a fresh find. Otherwise it lands on the highlight's page, text and block,
 * passing the annotation id along.
 */
private fun showFound(state: ReaderState, session: ReadingGuideSession, field: PaperCardField) {
    val highlightID = session.state.found[field.key]?.annotationID ?: return
    val landing = state.annotations.highlights.firstOrNull { it.id == highlightID }
        ?.let { highlight ->
            ReadingGuideContext.Landing(
                page = highlight.pageIndex,
                quote = highlight.text,
                blockId = highlight.anchorBlockId,
            )
        }
    if (landing == null) session.find(field)
    else state.landOnGuide(landing, annotationId = highlightID)
}

private fun cardQuotes(
    state: ReaderState,
    session: ReadingGuideSession,
    field: PaperCardField,
): List<ReadingGuideCardQuote> {
    // With no card this returns an empty list. Each sentence is paired with the first of its
    // passages that resolves and has non-blank text. For example, with ids a, b, c where a does
    // not resolve and b is blank, c is used; if none qualifies, the quote gets null.
    val card = session.card { state.guideCard() } ?: return emptyList()
    return card.sentences(field).map { sentence ->
        ReadingGuideCardQuote(
            sentence.text,
            sentence.passages
                .asSequence()
                .mapNotNull { id -> card.passage(id) }
                .firstOrNull { passage -> passage.text.isNotBlank() },
        )
    }
}

/**
 * This lands on the definition's page, phrase and block, then records the opening with its source.
 * The strip passes STRIP.
 */
fun landDefinition(
    state: ReaderState,
    session: ReadingGuideSession,
    definition: AbbreviationDefinition,
    via: GuideDefinitionVia,
) {
    state.landOnGuide(
        ReadingGuideContext.Landing(
            page = definition.page,
            quote = definition.phrase,
            blockId = definition.blockId,
        ),
    )
    session.noteDefinitionOpened(via)
}
