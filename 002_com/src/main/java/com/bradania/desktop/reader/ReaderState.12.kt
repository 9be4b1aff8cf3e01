package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.reader.HighlightPenStroke
import com.bradania.zotero.reader.MarkupRepeat
import com.bradania.zotero.reader.TextCaptureOutcome
import com.bradania.zotero.reader.TextUnderStroke
import com.bradania.zotero.reading.SourceBlock
import com.bradania.zotero.reading.guide.ReadingGuideFind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderState(
    private val scope: CoroutineScope,
    /** All mutations of the annotation document go through here. */
    val session: PaperSession,
    /** The reading guide's find-in-body; it decides how repeat presses on its kinds behave. */
    private val guideFind: ReadingGuideFind,
) {
    /**
     * What a markup press says about an existing mark: [removedKind] names the
     * kind a press removed, or is null when the spot was already marked.
     */
    class MarkupNotice(val removedKind: String?)

    var markupNotice by mutableStateOf<MarkupNotice?>(null)
        private set

    /** The region-capture adapter over the open document's text layer, built once for the reader. */
    private val textUnderStroke: TextUnderStroke by lazy { TextUnderStroke(extractText) }

    private var armedTool by mutableStateOf(Tool.SELECT)

    /**
     * What the last marker stroke produced — a stroke that captures nothing
     * says why. `null` until a stroke has been captured, and cleared whenever
     * another tool is armed. Written by [captureMarkerStroke]; cleared by the
     * tool setter.
     */
    var markerOutcome by mutableStateOf<TextCaptureOutcome?>(null)
        internal set

    /** What pressing a markup tool did about an existing mark, and the edit it started. */
    class MarkupPress(
        val decision: MarkupRepeat.Decision,
        val edit: Job?,
    )

    /**
     * Press a markup tool on a text selection whose spots may already carry
     * the tool's kind. A repeat press removes or recolors the existing marks,
     * as [MarkupRepeat.decide] decides. [picked] is the color in hand; null
     * paints at the default color for [kind].
     */
    internal fun pressOnMarkup(
        kind: String,
        positions: List<AnnotationPosition>,
        picked: Triple<Int, Int, Int>?,
    ): MarkupPress {
        val color = MarkupRepeat.colorInHand(kind, picked)
        val decision =
            MarkupRepeat.decide(
                clicked = positions,
                pickedColor = MarkupRepeat.rgb(color),
                marks = MarkupRepeat.marks(kind, shownHighlights),
            )
        // On kinds the reading guide takes over, a repeat press never removes:
        // the existing marks are recolored in the guide's color instead.
        if (guideFind.takesExisting(kind) &&
            (decision is MarkupRepeat.Decision.Remove || decision is MarkupRepeat.Decision.Recolor)
        ) {
            val ids =
                if (decision is MarkupRepeat.Decision.Remove) {
                    decision.ids
                } else {
                    (decision as MarkupRepeat.Decision.Recolor).ids
                }
            // The guide may supply its own color for the kind; when it has none, the color in hand
            // is used.
            val role = guideFind.colorFor(kind, color) ?: color
            // No notice is shown on this path, since nothing was removed.
            markupNotice = null
            val edit = session.edit { doc -> ids.forEach { doc.recolor(it, role) } }
            // The returned decision is always reported as a recolor here, even if the repeat logic
            // chose removal, so callers never see a removal on guide-owned kinds.
            return MarkupPress(MarkupRepeat.Decision.Recolor(ids), edit)
        }
        // A removal says which kind is gone; an already-marked spot says so too.
        markupNotice =
            when (decision) {
                is MarkupRepeat.Decision.Remove -> MarkupNotice(kind)
                MarkupRepeat.Decision.AlreadyMarked -> MarkupNotice(null)
                else -> null
            }
        val job: Job? =
            when (decision) {
                is MarkupRepeat.Decision.Remove -> {
                    // A removed mark cannot stay selected, and its open note is closed before the
                    // document edit drops it.
                    if (selectedAnnotationId in decision.ids) selectedAnnotationId = null
                    decision.ids.forEach(::closeNote)
                    session.edit { doc -> decision.ids.forEach { doc.remove(it) } }
                }
                is MarkupRepeat.Decision.Recolor -> {
                    session.edit { doc -> decision.ids.forEach { doc.recolor(it, color) } }
                }
                else -> null
            }
        return MarkupPress(decision, job)
    }

    /** Clears [notice] if it is still the one shown. */
    fun dismissMarkupNotice(notice: MarkupNotice) {
        // Identity comparison keeps a late dismissal of an older notice from clearing a newer one
        // shown since.
        if (markupNotice === notice) markupNotice = null
    }

    /**
     * Capture the highlight under one completed marker stroke. Entitlement is
     * checked before any capture, and every stroke sets [markerOutcome].
     *
     * Returns the capture's job; null when the stroke was turned away (no
     * document, no entitlement, no usable stroke).
     */
    fun captureMarkerStroke(
        pageIndex: Int,
        points: FloatArray,
    ): Job? {
        // Without an open document the stroke is ignored and markerOutcome is left untouched.
        document ?: return null
        // Entitlement is checked before the stroke is parsed, so an unentitled user gets
        // NOT_ENTITLED even for an unusable stroke.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) {
            markerOutcome = TextCaptureOutcome.NOT_ENTITLED
            return null
        }
        val stroke = HighlightPenStroke.of(points) ?: run {
            markerOutcome = TextCaptureOutcome.NO_SELECTION
            return null
        }
        // The color is read now, not inside the coroutine, so a palette change during capture does
        // not alter this highlight.
        val color = PALETTE[paletteIndex]
        return scope.launch {
            val captured = textUnderStroke.capture(pageIndex, listOf(stroke))
            // A null capture and one with no page rectangles are both treated as nothing captured.
            if (captured == null || captured.pageRects.isEmpty()) {
                // Nothing under the stroke; a page still being recognized says so.
                markerOutcome = if (ocr.recognizing) TextCaptureOutcome.RECOGNIZING else TextCaptureOutcome.NO_SELECTION
                return@launch
            }
            val positions = captured.pageRects.map { AnnotationPosition.fromPageRect(it, pageIndex) }
            session.edit { doc -> doc.addHighlight(positions, captured.text, pageIndex, color) }
            // The outcome is set only after the highlight edit has been started.
            markerOutcome = TextCaptureOutcome.CREATED
            HintCenter.featureUsed(HintId.READER_BASICS)
            HintCenter.markupMade()
            // The page has OCR text: the marker read through the overlay.
            if (ocr.page(pageIndex) != null) HintCenter.featureUsed(HintId.OCR_HL_PEN)
        }
    }

    fun deleteAnnotation(id: String) {
        // Without entitlement the delete is dropped silently, with no outcome or notice.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        // Selection and open note are cleared before removal so neither points at a deleted
        // annotation.
        if (selectedAnnotationId == id) selectedAnnotationId = null
        closeNote(id)
        session.edit { doc -> doc.remove(id) }
    }

    /** Recolors annotation [id] to palette color [index]. */
    fun recolorAnnotation(
        id: String,
        index: Int,
    ) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        // The index is not range-checked here; a value outside PALETTE throws.
        session.edit { doc -> doc.recolor(id, PALETTE[index]) }
    }

    // --- active tool ---
    /** The working tool — what a gesture does. */
    enum class Tool { SELECT, STICKY, AREA, TEXT, IMAGE, PEN, ERASER, MARKER }

    val tool: Tool get() = armedTool

    private fun setTool(value: Tool) {
        // This setter is the only writer of armedTool, so the outcome clearing and the ink-trial
        // note always follow a tool change.
        armedTool = value
        // The outcome describes the marker's latest act: cleared off the marker.
        if (value != Tool.MARKER) markerOutcome = null
        if (value == Tool.PEN) TrialTryCard.noteInkTried()
    }

    /** Any tool returns to SELECT. */
    fun putToolAway() {
        // Guarded so an already-selected tool does not rerun setTool's side effects.
        if (tool != Tool.SELECT) setTool(Tool.SELECT)
    }

    /**
     * Press a tool in the bar. Pressing the active tool, or SELECT, arms
     * SELECT; pressing another tool checks its paywall gate, clears the
     * selection and drafts, arms it and shows any hidden annotations.
     */
    fun toggleTool(target: Tool) {
        // Pressing the armed tool again, or pressing SELECT, falls through to arming SELECT
        // without any paywall check.
        if (tool != target && target != Tool.SELECT) {
            // Ink tools sit behind their own gate; every other tool behind the annotate gate.
            val gate =
                if (target == Tool.PEN || target == Tool.ERASER) {
                    Analytics.PaywallGate.INK
                } else {
                    Analytics.PaywallGate.ANNOTATE
                }
            // A refused gate leaves the current tool, selection and drafts unchanged.
            if (!Paywall.require(gate, freeSurface = freeSurface)) return
            // Selection and drafts from the previous tool are dropped before the new tool is
            // armed.
            clearSelection()
            stickyDraft = null
            freeTextDraft = null
            setTool(target)
            // Arming a tool reveals every hidden kind, so the user sees what the new tool acts on.
            showAnnotations()
        } else {
            setTool(Tool.SELECT)
        }
    }

    // --- hidden-layer state ---

    /** The annotation kinds hidden right now. */
    var hidden by mutableStateOf<Set<HideOption>>(emptySet())
        private set

    /** Whether ink annotations are hidden. */
    val inkHidden: Boolean get() = HideOption.INK in hidden

    /** The highlights whose kind is not hidden. */
    val shownHighlights: List<StoredHighlight> get() =
        if (hidden.isEmpty()) {
            annotations.highlights
        } else {
            annotations.highlights.filterNot { HideOption.of(it.kind) in hidden }
        }

    /**
     * The highlights the last landing started from, paired with what landed.
     * Built by [landGlyphAddresses].
     */
    private var landedHighlights by mutableStateOf<Pair<List<StoredHighlight>, List<StoredHighlight>>?>(null)

    /**
     * The landed highlights while they were landed from the current
     * highlights, else the current highlights themselves; filtered by
     * [hidden] per call.
     */
    val readingHighlights: List<StoredHighlight> get() {
        val read = annotations.highlights
        val landed = landedHighlights
        // The cached landing is used only while its source list is the very same instance as the
        // current highlights; any edit that replaces the list makes it stale, and the raw
        // highlights are read instead.
        val base = if (landed != null && landed.first === read) landed.second else read
        return if (hidden.isEmpty()) base else base.filterNot { HideOption.of(it.kind) in hidden }
    }

    /**
     * Land the highlights' addresses through the session's anchoring and
     * record the result for [readingHighlights], keeping what landed against
     * [sources]; an unchanged result is recorded as is.
     */
    suspend fun landGlyphAddresses(sources: Map<String, SourceBlock>) {
        val input = annotations.highlights
        val anchoring = session.anchoring
        val landed = anchoring.land(input)
        // Pairing the input with the result lets readingHighlights detect staleness by identity;
        // when anchoring returns the input unchanged, it is stored as is and not filtered against
        // sources.
        landedHighlights = input to if (landed === input) input else SourceBlock.keepLanded(landed, sources.values)
    }

    /** Show everything again. */
    fun showAnnotations() {
        hidden = emptySet()
    }

}
