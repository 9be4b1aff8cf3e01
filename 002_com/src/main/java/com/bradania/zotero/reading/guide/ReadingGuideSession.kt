/*
 * Holds one reader's guide state for the open paper as Compose state, so the strip recomposes
 * whenever it changes. open must run first, because every action returns early while paperKey is
 * null. Plain edits go through write and ReadingGuide changes that emit events go through apply.
 * Both prefer the shared store and fall back to the in-memory state when there is none.
 * refreshMarks then re-reads the stored state and recomputes the paragraph marks. followContext
 * loads the document-derived context asynchronously and drops it if another paper was opened in
 * the meantime. Analytics are sent from the actions themselves, tagged by whether the paper is
 * course material.
 */
package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.ai.PaperCard
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.course.CourseMaterial
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.GuideDefinitionVia
import com.bradania.zotero.observability.GuideOutcome
import com.bradania.zotero.observability.GuidePaper
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.observability.guideDefinitionOpened
import com.bradania.zotero.observability.guideItemChecked
import com.bradania.zotero.observability.guideItemFound
import com.bradania.zotero.observability.guideLinkOpened
import com.bradania.zotero.observability.guideOffered
import com.bradania.zotero.observability.guidePaperRead
import com.bradania.zotero.observability.guidePassCompleted
import com.bradania.zotero.observability.guideStarted
import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingHabitSignals
import com.bradania.zotero.reading.habit.ReadingHabitStore
import com.bradania.zotero.reading.habit.ReadingRecall
import com.bradania.zotero.reading.habit.habit
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The reading guide of the paper open in one reader: its stored state, where its steps land,
 * the field being found and the paragraph marks. Every change is written through
 * [ReadingGuideStore.shared] and read back as [state]. A session that is not [persistent] does
 * not bring the strip back by itself when a started guide is reopened.
 */
class ReadingGuideSession(
    private val scope: CoroutineScope,
    private val remindsByReadingPlan: Boolean,
    private val persistent: Boolean,
) {
    /**
     * Translates a guide quote: [offersTranslation] says whether translation is offered for the
     * quote, [carry] runs a translation and reports each [Outcome].
     */
    class QuoteTranslator(
        val offersTranslation: (String) -> Boolean,
        val carry: (String, (Outcome) -> Unit) -> Unit,
    ) {
        sealed interface Outcome {
            /** Text translated so far. */
            data class Progress(val text: String) : Outcome

            data class Translated(val text: String) : Outcome

            data object Failed : Outcome

            /** Translation is not started for this paper. */
            data object Declined : Outcome
        }
    }

    /** Set by the reader when the pane opens. */
    var quoteTranslator: QuoteTranslator? = null

    /** Set by the reader when the pane opens: why the places AI comes from are shown, if at all. */
    var aiPlacesReason: (() -> ReadingGuideAIPlaces.Reason?)? = null

    /** The paper the session is open on; null before [open]. */
    var paperKey: String? by mutableStateOf(null)
        private set

    /**
     * Reassigned after every write, apply or refreshMarks, so readers always see the latest
     * record.
     */
    var state: ReadingGuide.State by mutableStateOf(ReadingGuide.State())
        private set

    /** Where the guide's steps land in the paper; null until [followContext] has read it. */
    var context: ReadingGuideContext? by mutableStateOf(null)
        private set

    /** Whether the strip is shown. */
    var isShown: Boolean by mutableStateOf(false)
        private set

    /** The card field the reader is finding, or null. */
    var findingField: PaperCardField? by mutableStateOf(null)
        private set

    /** The recall prompt open for this paper, as an index into its habit's recall list. */
    var recallIndex: Int? by mutableStateOf(null)
        private set

    /** The paragraph marks shown over the text. */
    val marks = ReadingGuideMarks()

    /** Paragraph role marks turned off by the reader. */
    var roleMarksOff: Boolean = false
        set(value) {
            // Setting the flag re-applies the marks at once.
            field = value
            refreshMarks()
        }

    /** The card of the course lesson the paper belongs to, when it has one. */
    var lessonCard: PaperCard? = null
        private set

    /** The paper's document JSON, read when [followContext] has the document. */
    var astSource: (suspend () -> JSONObject?)? = null

    private var material: CourseMaterial? = null
    private var freeSurface = false
    private var title: String? = null
    private var selection: String? = null

    /**
     * Read on every use, so a shared store that is set or replaced later is picked up.
     */
    private val store: ReadingGuideStore? get() = ReadingGuideStore.shared

    /**
     * Course material marks the paper as SAMPLE in analytics; any other paper is OWN.
     */
    private val paper: GuidePaper get() = if (material != null) GuidePaper.SAMPLE else GuidePaper.OWN

    /** The guide was never offered nor started for this paper. */
    val offerIsOwed: Boolean
        get() = paperKey != null && !state.isStarted && state.offeredAt == null && !isShown

    /** Opens the session on [paperKey], reading the paper's stored guide. */
    fun open(paperKey: String, freeSurface: Boolean, title: String?, material: CourseMaterial?) {
        // Everything tied to the previous paper is reset before the new state is read: context,
        // finding field and recall prompt.
        this.paperKey = paperKey
        this.freeSurface = freeSurface
        this.title = title
        this.material = material
        lessonCard = material?.lesson?.paperCard()
        context = null
        findingField = null
        recallIndex = null
        // With no shared store, the state starts empty.
        state = store?.state(paperKey) ?: ReadingGuide.State()
        // Only a persistent session re-shows the strip, and only for a guide that is started, not
        // closed and not yet read.
        isShown = persistent && state.isStarted && state.closedAt == null && !state.isRead
        refreshMarks()
    }

    /** Offers the guide once: the strip is shown and the offer is recorded. */
    fun makeOffer() {
        val key = paperKey ?: return
        // offerIsOwed turns false once offeredAt is set, so a second call does nothing.
        if (!offerIsOwed) return
        write(key) { it.copy(offeredAt = Instant.now()) }
        isShown = true
        Analytics.guideOffered(paper)
        refreshMarks()
    }

    /** Starts or resumes the guide and shows the strip. */
    fun show(via: GuideVia) {
        val key = paperKey ?: return
        val wasStarted = state.isStarted
        // start runs even on a guide that is already started. wasStarted, captured beforehand,
        // decides whether the start is reported.
        apply(key) { ReadingGuide.start(it, Instant.now()) }
        // The paper's title is kept with its record, where the reading habit names the paper; a blank one never overwrites it.
        title?.trim()?.takeIf { it.isNotEmpty() && it != state.title }?.let { name -> write(key) { it.copy(title = name) } }
        isShown = true
        if (!wasStarted) Analytics.guideStarted(paper, via)
        refreshMarks()
    }

    /** Hides the strip and records the close. */
    fun close() {
        val key = paperKey ?: return
        // Recording closedAt keeps a persistent session from re-showing the strip at the next
        // open. Any find in progress is cancelled as well.
        write(key) { it.copy(closedAt = Instant.now()) }
        isShown = false
        findingField = null
        refreshMarks()
    }

    /** Follows a guide link to this paper: the guide opens, at the recall when the link asks for it. */
    fun follow(target: ReadingGuideLink.Target) {
        // Links for another paper are ignored.
        if (target.paperKey != paperKey) return
        Analytics.guideLinkOpened(target.via, target.open)
        when (target.open) {
            // A STEP link shows the guide and reports MENU as the way in.
            ReadingGuideLink.Open.STEP -> show(GuideVia.MENU)
            ReadingGuideLink.Open.RECALL -> showRecallIfDue(
                if (target.via == ReadingGuideLink.Via.LIBRARY) ReadingHabitSignals.RecallVia.LIBRARY
                else ReadingHabitSignals.RecallVia.REMINDER,
            )
        }
    }

    /** Opens the paper's due recall prompt, when there is one and the edition reminds by plan. */
    fun showRecallIfDue(via: ReadingHabitSignals.RecallVia) {
        val key = paperKey ?: return
        // Editions that do not remind by plan never open recall prompts.
        if (!remindsByReadingPlan) return
        val recall = state.habit().recall
        val today = LocalDay.of(System.currentTimeMillis(), ZoneId.systemDefault())
        // openIndex gives the recall that is due today, or null; when none is due, nothing
        // changes.
        val index = ReadingRecall.openIndex(recall, today) ?: return
        recallIndex = index
        // Only a recall that has never been shown is stamped and signalled; later calls just
        // reopen the prompt.
        if (recall[index].shownAt == null) {
            ReadingHabitStore.live?.markRecallShown(key, index, System.currentTimeMillis())
            ReadingHabitSignals.recallShown(recall[index].after, via)
        }
    }

    /**
     * Reads where the guide lands once the reader's document is there: [onReset] runs first, the
     * document is awaited unless [isReady], and the context is kept only while [paperKey] is
     * still open.
     */
    suspend fun followContext(
        paperKey: String,
        isReady: () -> Boolean,
        onReset: () -> Unit,
        awaitDocument: suspend () -> Any?,
    ) {
        // Cleared first, so checks and marks read no stale context while the document loads.
        context = null
        onReset()
        // awaitDocument's result is not used; the document itself is read through astSource.
        if (!isReady()) awaitDocument()
        val ast = astSource?.invoke() ?: return
        // paperKey is checked again after the suspensions, because open may have switched papers
        // in the meantime.
        if (this.paperKey != paperKey) return
        val lesson = material?.lesson
        context = ReadingGuideContext(
            ast,
            // A lesson's abbreviation has no place in the text; it lands on its page, or the first.
            lessonAbbreviations = lesson?.abbreviations.orEmpty().map {
                // Example: page 3 becomes index 2; a missing page, or a page below 1, becomes 0.
                AbbreviationDefinition(it.short, it.long, it.long, ((it.page ?: 1) - 1).coerceAtLeast(0), null)
            },
        )
        refreshMarks()
    }

    /** The card to check against: the lesson's own card, else the one [local] gives. */
    fun card(local: () -> PaperCard?): PaperCard? = lessonCard ?: local()

    /** Starts finding [field]. */
    fun find(field: PaperCardField) {
        // Finding on a guide that has not started starts it first, reported as FIND.
        if (!state.isStarted) show(GuideVia.FIND)
        findingField = field
    }

    fun cancelFind() {
        findingField = null
    }

    /**
     * Checks a highlight made while finding [field]: an answer is recorded as found at the
     * verdict's level.
     */
    fun check(highlight: StoredHighlight, field: PaperCardField, card: PaperCard?) {
        val key = paperKey ?: return
        // The highlight's own text is preferred, then the last noted selection. With neither,
        // nothing is checked and findingField stays set.
        val quote = highlight.text ?: selection ?: return
        val verdict = ReadingGuideCheck.check(quote, field, context?.paper, card)
        Analytics.guideItemChecked(field, GuideOutcome.of(verdict), paper, card != null)
        // Any verdict ends the find, but only Here records a finding.
        findingField = null
        val level = (verdict as? ReadingGuideCheck.Verdict.Here)?.level ?: return
        val change = apply(key) { ReadingGuide.recordFound(field, highlight.id, level, it, Instant.now()) }
        // Analytics follow the change's events rather than the verdict, so a finding is reported
        // only when recordFound emits FoundItem.
        if (change.events.any { it is ReadingGuide.Event.FoundItem }) Analytics.guideItemFound(field, level, paper, card != null)
        if (ReadingGuide.Event.Read in change.events) Analytics.guidePaperRead(paper, card != null)
    }

    /** Forgets findings whose highlight is no longer among [live]. */
    fun forgetMissing(live: Set<String>) {
        val key = paperKey ?: return
        // Without a store, a null from forgetMissing keeps the current state.
        write(key) { ReadingGuide.forgetMissing(it, live, Instant.now()) }
    }

    /** The text the reader has selected, or null when nothing is. */
    fun noteSelection(text: String?) {
        // A blank selection counts as none.
        selection = text?.takeIf { it.isNotBlank() }
    }

    /** Re-reads the stored state and shows the paragraph marks it calls for. */
    fun refreshMarks() {
        // Re-reading the store picks up changes written to it outside this session.
        paperKey?.let { key -> store?.state(key)?.let { state = it } }
        val roles = context?.blockRoles.orEmpty()
        // showsParagraphRoles decides from the state, whether the strip is shown, and the reader's
        // off switch. When it says no, the marks are cleared with an empty map.
        marks.show(if (ReadingGuide.showsParagraphRoles(state, isShown, roleMarksOff)) roles else emptyMap())
    }

    /** The highlights or the reader's mode changed: the marks are read again. */
    fun invalidateOutsideNormalization() {
        refreshMarks()
    }

    fun noteDefinitionOpened(via: GuideDefinitionVia) {
        Analytics.guideDefinitionOpened(via, paper)
    }

    /** Writes [change] of the paper's state and keeps the result. */
    private fun write(key: String, change: (ReadingGuide.State) -> ReadingGuide.State?) {
        val store = store
        // With a store, its update result is kept. If that result is null, the change runs again
        // on the in-memory state, and a null from the change leaves the state as it was.
        state = store?.update(key, change) ?: (change(state) ?: state)
    }

    /** Applies a guide [change], keeping its state, and reports the passes it completed. */
    private fun apply(key: String, change: (ReadingGuide.State) -> ReadingGuide.Change): ReadingGuide.Change {
        val store = store
        // The store applies the change when there is one; otherwise the change runs on the
        // in-memory state.
        val made = store?.change(key, change) ?: change(state)
        state = made.state
        for (event in made.events) {
            // Only PassCompleted is reported here; callers inspect the returned events for
            // everything else.
            if (event is ReadingGuide.Event.PassCompleted) Analytics.guidePassCompleted(event.pass, paper)
        }
        return made
    }
}
