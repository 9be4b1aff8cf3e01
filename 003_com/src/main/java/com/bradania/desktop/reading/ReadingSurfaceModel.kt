package com.bradania.desktop.reading

import android.graphics.RectF
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.desktop.cite.BlockCitation
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CopyWithCitation
import com.bradania.desktop.cite.QuotedPassage
import com.bradania.desktop.export.Csv
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.export.ImageClipboard
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.WindowsSettings
import com.bradania.desktop.reader.BackgroundWork
import com.bradania.desktop.reader.NotePassage
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.similar.SimilarQuery
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.ink.InkSidecarStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfContentHash
import com.bradania.mendeley.pdf.TableGrid
import com.bradania.mendeley.reader.MarkupNotes
import com.bradania.mendeley.reader.MarkupRepeat
import com.bradania.mendeley.reading.ReadingBookmark
import com.bradania.mendeley.reading.ReadingBookmarkStore
import com.bradania.mendeley.reading.SourceBlock
import com.bradania.mendeley.reading.resolveSelection
import com.bradania.mendeley.translation.ReadingTranslationSession
import com.bradania.mendeley.translation.ReadingTranslationState
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.ui.AppPrefs
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import com.bradania.desktop.export.ImageFiles

// How long a flash lasts, in milliseconds.
private const val FLASH_MILLIS = 2500L

// What a crop is rasterised at.
private const val COPY_DPI = 200

/**
 * The reading surface for one open paper: UI state over [ReaderState.readingItems]
 * (scale, selection, palette, the annotation being edited, the note editor, search,
 * bookmarks, ink and export actions). Marks are resolved from the character
 * selection to PDF geometry with [resolveSelection] and written through the
 * session's edit path.
 */
class ReadingSurfaceModel(
    val state: ReaderState,
    private val scope: CoroutineScope,
    /** Where this surface connects to translation. */
    private val translationWiring: ReadingTranslationWiring,
) {
    constructor(state: ReaderState, scope: CoroutineScope) : this(state, scope, ReadingTranslationWiring.app)

    /** Translation display state and the session that fills it. */
    internal val translation = ReadingTranslationState()
    internal val translationSession = ReadingTranslationSession(
        translation,
        scope,
        translationWiring.modelFile,
        TranslationTarget.current,
        translationWiring.openEngine,
        translationWiring.store,
    )

    /** Whether the translation sheet is open. */
    var translationSheet by mutableStateOf(false)

    /** The item shown in the preview overlay, or null when none is open. */
    var preview: ReadingItem? by mutableStateOf(null)

    /** The formula card of equation items. */
    val formulaLaTeX = ReadingFormulaLaTeX(this, scope)

    /** The hover state of the inline citation card. */
    val citationHover = CitationHoverState(scope)

    var systemFactor by mutableFloatStateOf(WindowsSettings.textScaleFactor())
        private set

    /** The user's size as a multiplier over Windows text size, settled against it. */
    var relativeScale by mutableFloatStateOf(
        ReadingScale.settled(AppPrefs.readingTextScale, systemFactor),
    )
        private set

    /** The current character selection, or null when nothing's selected. */
    var selection: ReadingColumnSelection? by mutableStateOf(null)

    /** The selected annotation (edit mode), by id. */
    var selectedAnnotationId: String? by mutableStateOf(null)
        private set

    /** Index into [ReaderState.PALETTE] for the next mark, and for recoloring the
     *  selected annotation on tap. */
    var paletteIndex by mutableIntStateOf(
        state.paletteIndex.coerceIn(0, ReaderState.PALETTE.lastIndex),
    )

    /** Serializes mark presses so concurrent ones can't interleave. */
    private val markupPress = Mutex()

    /**
     * The open note editor: [markupId] set ⇒ editing a note on a mark; [noteId] set ⇒
     * editing a standalone sticky's own text; [initial] is the text shown when the
     * editor opened, so saving unchanged text is skipped. Null ⇒ editor closed.
     */
    data class NoteDraft(val markupId: String?, val noteId: String?, val initial: String)
    var noteDraft: NoteDraft? by mutableStateOf(null)
        private set

    // --- search-in-paper ---
    /** Whether the find bar is open. */
    var searchOpen by mutableStateOf(false)
        private set

    var searchQuery by mutableStateOf("")
        private set

    /** The current matches, in document order. */
    internal var searchHits: List<ReadingSearchHit> by mutableStateOf(emptyList())
        private set

    /** Which hit is current. */
    var searchIndex by mutableIntStateOf(0)
        private set

    /** Bumped on every navigation so the view scrolls even when an index repeats. */
    var searchReveal by mutableIntStateOf(0)
        private set

    /** The list [searchHits] was computed over, to tell a re-derived column from one being typed into. */
    private var hitItems: List<ReadingItem> = emptyList()

    /** [searchHits] indices grouped by block and caption, each value in document order. */
    private var hitsByItem: Map<Pair<Int, Boolean>, List<Int>> = emptyMap()

    /** The hit to flash briefly after a jump, so the eye lands. */
    internal var flash: ReadingSearchHit? by mutableStateOf(null)
        private set

    /** The last query reported to analytics, so scrubbing a term counts once. */
    private var reportedQuery: String? = null

    /** Bumped on every find request so the view re-focuses the find field. */
    var findFocusRequests by mutableIntStateOf(0)
        private set

    // --- bookmarks ---
    private val bookmarkStore = ReadingBookmarkStore(state.paper.file)

    var bookmarks: List<ReadingBookmark> by mutableStateOf(emptyList())
        private set

    /** The column's layout geometry, for mapping points onto caret positions. */
    internal val geometry = ReadingColumnGeometry()
    internal var container: LayoutCoordinates? = null

    /** An item index the column was asked to scroll to, or null. */
    var scrollRequest: Int? by mutableStateOf(null)

    /** The read-aloud handle over the column's items. */
    val readAloud = ReadingReadAloud({ items }, scope)

    /** The ink layer over the prose. */
    val ink = ReadingInkView()

    /** The ink editing tools. */
    val inkEditor = ReadingInkEditor(state)

    /** The marker tool; arming it disarms the ink tool, clears the selection and puts the reader tool away. */
    internal val marker = ReadingMarker(state, scope) {
        inkEditor.disarm()
        clearSelection()
        state.putToolAway()
    }

    /** Placement state for moving items. */
    val placement = ReadingPlacement()

    /** Bumped each time the ink sidecar is reloaded from disk. */
    var inkReloads by mutableIntStateOf(0)
        private set

    /**
     * Set here rather than in the constructor call because the marker must exist before the ink
     * editor can refer to it.
     */
    init {
        // Arming the ink tool disarms the marker.
        inkEditor.onArm = {
            marker.disarm()
            state.putToolAway()
        }
    }

    /** The column's items, as derived by the reader state. */
    val items: List<ReadingItem> get() = state.readingItems
    val sources: Map<String, SourceBlock> get() = state.readingSources

    /** Bind the translation session to this paper's content hash, the current model and the document. */
    internal suspend fun bindTranslationCache() {
        val sha = PdfContentHash.sha1(state.paper.file)
        val modelId = translationWiring.modelId()
        val target = state.paper.documentId
        translationSession.bind(sha, modelId, target)
    }

    /** Announce this paper's translation to the share exchange; no-op until the session is bound. */
    internal fun translationShareOpened() {
        // Returns quietly until bindTranslationCache has bound the session.
        val binding = translationSession.binding ?: return
        val identity = ReadingTranslationShare.identity(state.paper, binding.contentSha1) ?: return
        ReadingTranslationShare.exchange.opened(identity, translation, translationSession, state.paper.documentId)
    }

    /**
     * Publish this paper's translation to the share exchange on leaving, stamped with
     * the bound model and the target language. Nothing is published while translation
     * is off, before the session is bound, or without a target language.
     */
    internal fun translationShareClosed() {
        if (!translation.enabled) return
        val binding = translationSession.binding ?: return
        val identity = ReadingTranslationShare.identity(state.paper, binding.contentSha1) ?: return
        // Nothing is published without a target language, even with translation on.
        val language = TranslationTarget.translating?.code ?: return
        ReadingTranslationShare.exchange.closed(
            identity, translation, translationSession, binding.modelId, language,
        )
    }

    /** Re-translate the paper. */
    fun redoTranslation() {
        translationSession.redo(state.paper.documentId, translationOverview())
    }

    /** The paper's overview for the translation session. */
    internal fun translationOverview(): String = ReadingTranslationSession.overview(items)

    /**
     * Inline citation markers in [item]'s text. None for captions, references,
     * headings, or blocks shorter than three characters.
     */
    fun citationsIn(item: ReadingItem, caption: Boolean = false): List<BlockCitation> {
        if (caption || item.type == "reference" || item.type == "heading") return emptyList()
        val text = item.text ?: return emptyList()
        if (text.length < 3) return emptyList()
        // sourcePage is one-based here; the citation lookup takes a zero-based page index.
        return state.citations.inBlock(item.id, text, item.sourcePage - 1)
    }

    /**
     * Whether a citation may open a card: only with no ink tool, selection, selected
     * annotation, open note editor or open preview.
     */
    val citationCardAllowed: Boolean
        get() = inkEditor.tool == null && selection == null && selectedAnnotationId == null &&
            noteDraft == null && preview == null

    val scale: Float get() = ReadingScale.effective(relativeScale, systemFactor)

    fun updateScale(value: Float) {
        val settled = ReadingScale.settled(value, systemFactor)
        // Unchanged values skip the preference write.
        if (settled == relativeScale) return
        relativeScale = settled
        AppPrefs.updateReadingTextScale(settled)
    }

    fun larger() = updateScale(ReadingScale.larger(relativeScale, systemFactor))
    fun smaller() = updateScale(ReadingScale.smaller(relativeScale, systemFactor))
    fun resetScale() = updateScale(1f)

    val canGrow: Boolean get() = ReadingScale.canGrow(relativeScale, systemFactor)
    val canShrink: Boolean get() = ReadingScale.canShrink(relativeScale, systemFactor)

    /** Take a new Windows text size, re-settling the relative scale against it. */
    fun refreshSystemTextSize(factor: Float = WindowsSettings.textScaleFactor()) {
        if (factor == systemFactor) return
        systemFactor = factor
        // The relative scale is settled against the new factor so the effective size stays within
        // what ReadingScale allows.
        relativeScale = ReadingScale.settled(relativeScale, factor)
    }

    val typeface: ReadingTypeface get() = AppPrefs.readingTypeface
    fun updateTypeface(value: ReadingTypeface) {
        if (value != AppPrefs.readingTypeface) AppPrefs.updateReadingTypeface(value)
    }

    // --- selection ---
    /** The selected (item, start, end) spans, in column order; empty when nothing is selected. */
    val selectedSpans: List<ReadingSpan> get() = selection?.spans(items) ?: emptyList()
    val hasTextSelection: Boolean get() = selectedSpans.isNotEmpty()

    /** The currently-selected existing annotation, for edit mode. */
    val selectedAnnotation: StoredHighlight?
        get() {
            val id = selectedAnnotationId ?: return null
            return state.annotations.highlights.find { it.id == id }
        }

    fun selectAnnotation(id: String) {
        selection = null
        selectedAnnotationId = id
    }

    fun clearAnnotationSelection() {
        selectedAnnotationId = null
    }

    /**
     * Make a context-menu target current. A live selection that covers the click is
     * kept; otherwise a mark under the click is selected, else the word under it.
     */
    fun selectForContextMenu(hit: Pair<Int, Int>?) {
        if (hit == null) return
        val (index, point) = hit
        val item = items.getOrNull(index) ?: return
        val caret = ReadingCaret(index, point)
        val current = selection
        // A selection that covers the caret but yields no spans doesn't count, so a mark or word
        // is picked instead.
        if (current != null &&
            caret >= current.start &&
            caret <= current.end &&
            current.spans(items).isNotEmpty()
        ) return
        val id = ReadingAnnotationMap
            .markupAt(
                ReadingAnnotationMap.inlineMarkups(item, sources[item.sourceBlockId], state.shownHighlights),
                point,
            )?.id
        if (id != null) {
            // Re-selecting the same mark is skipped, leaving the current selection state as it is.
            if (selectedAnnotationId != id) selectAnnotation(id)
            return
        }
        if (!ReadingText.isText(item)) return
        val word = ReadingText.wordAt(item.text ?: "", point)
        if (word.isEmpty()) return
        clearAnnotationSelection()
        selection = ReadingColumnSelection(
            ReadingCaret(index, word.first),
            ReadingCaret(index, word.last + 1),
        )
    }

    fun clearSelection() {
        selection = null
        selectedAnnotationId = null
    }

    // --- marking: write the sidecar directly from the resolved selection ---
    /** Paint the current selection with [kind] at the picked color; clears the selection. */
    fun annotateSelection(kind: String): Job? {
        val spans = selectedSpans
        if (spans.isEmpty()) return null
        // Checked before launching, so a blocked press never takes the lock or touches the
        // selection.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = state.freeSurface)) return null
        val doc = state.document ?: return null
        // Only highlights carry a color; other kinds pass null.
        val color = if (kind == "highlight") ReaderState.PALETTE[paletteIndex] else null
        return scope.launch {
            markupPress.withLock {
                // Re-read under the lock: an earlier press may have consumed the selection.
                val spans = selectedSpans
                if (spans.isEmpty()) return@withLock
                val resolved = resolve(doc, spans)
                val press = state.pressOnMarkup(kind, resolved.flatMap { it.positions }, color)
                when (val decision = press.decision) {
                    MarkupRepeat.Decision.AlreadyMarked -> return@withLock
                    is MarkupRepeat.Decision.Remove -> {
                        // Drop the edit-mode id when its mark is among those being removed, so the
                        // surface doesn't point at a deleted annotation.
                        if (selectedAnnotationId in decision.ids) selectedAnnotationId = null
                        press.edit?.join()
                    }
                    is MarkupRepeat.Decision.Recolor -> press.edit?.join()
                    // A sync is requested only when at least one mark was actually written.
                    MarkupRepeat.Decision.Create -> if (writeMarkup(kind, resolved, color) > 0) {
                        state.sync()
                    }
                }
                // Cleared on every decision but AlreadyMarked, which returns first and so keeps
                // the selection.
                selection = null
            }
        }
    }

    /**
     * Paint a marker stroke's [spans] as highlights at the picked color. Tells the
     * marker when the stroke found nothing to mark.
     */
    fun annotateMarkerStroke(spans: List<ReadingSpan>): Job? {
        if (spans.isEmpty()) {
            marker.foundNothing()
            return null
        }
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = state.freeSurface)) return null
        val doc = state.document ?: return null
        val color = ReaderState.PALETTE[paletteIndex]
        return scope.launch {
            val created = addMarkup(doc, "highlight", spans, color)
            // A stroke whose spans all failed to resolve or write is reported to the marker the
            // same way as an empty stroke.
            if (created > 0) state.sync() else marker.foundNothing()
        }
    }

    /** Resolve [spans] to PDF geometry and write them as [kind] marks; returns how many were created. */
    internal suspend fun addMarkup(
        doc: OpenPdfDocument,
        kind: String,
        spans: List<ReadingSpan>,
        color: Triple<Int, Int, Int>?,
    ): Int = writeMarkup(kind, resolve(doc, spans), color)

    /** Resolve each span to PDF positions and rects; spans without a source block or geometry are dropped. */
    private suspend fun resolve(
        doc: OpenPdfDocument,
        spans: List<ReadingSpan>,
    ): List<ResolvedSpan> = spans.mapNotNull { span ->
        val source = sources[span.item.sourceBlockId] ?: return@mapNotNull null
        val geometry = resolveSelection(doc, source, span.start, span.end)
        geometry?.let { (positions, byPage) -> ResolvedSpan(span, source, positions, byPage) }
    }

    /** Write each resolved span as its own edit, one after another; returns how many marks were created. */
    private suspend fun writeMarkup(
        kind: String,
        resolved: List<ResolvedSpan>,
        color: Triple<Int, Int, Int>?,
    ): Int {
        var created = 0
        // Read once before the loop, so every mark written by this press carries the same content
        // hash in its anchor.
        val fingerprint = state.session.anchoring.contentSha1()
        for (one in resolved) {
            val span = one.span
            val source = one.source
            val positions = one.positions
            // Only the first page's rects are written; a span whose geometry runs onto a later
            // page is stored with its first page and that page's rects, while positions still
            // cover the whole span.
            val (page, rects) = one.rectsByPage.entries.first()
            // The anchor records the span in its source block and the paper's content hash.
            val anchor = source.makeAnchorJson(span.start, span.end)
                ?.put("sourceContentSha1", fingerprint)
            var added = false
            // Each edit is joined before the next starts, so marks land in span order and the
            // count reflects finished writes only.
            state.session.edit { annotations ->
                val id = annotations.annotate(
                    kind, positions, page, rects, ReadingText.copyText(listOf(span)), color, anchor,
                )
                if (id != null) added = true
            }.join()
            // A null id from annotate means no mark was made, so only spans that produced an id
            // are counted.
            if (added) created++
        }
        return created
    }

    fun deleteAnnotation(id: String) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = state.freeSurface)) return
        if (selectedAnnotationId == id) selectedAnnotationId = null
        state.deleteAnnotation(id)
    }

    /**
     * Open the note editor for [annotation]: the note on a mark, or a sticky's own text.
     */
    fun beginNote(annotation: StoredHighlight) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = state.freeSurface)) return
        noteDraft = if (MarkupNotes.isMarkup(annotation)) {
            NoteDraft(annotation.id, null, state.markupNote(annotation.id)?.text ?: "")
        } else {
            // For a sticky, markupId is looked up from the sticky, so the draft may carry both
            // ids; saveNote and deleteNote then act on the mark's note.
            NoteDraft(state.noteMarkup(annotation.id)?.id, annotation.id, annotation.text ?: "")
        }
    }

    fun cancelNote() { noteDraft = null }

    /**
     * Persist the open note editor, closing it. Returns the write's Job; null when
     * nothing was written.
     */
    fun saveNote(text: String): Job? {
        val draft = noteDraft ?: return null
        // The editor closes before any write, so it closes even when nothing is saved.
        noteDraft = null
        // A note on a mark is written whatever the text, blank included, and without the paywall
        // check below.
        draft.markupId?.let { return state.writeMarkupNote(it, text) }
        // A sticky's own text: blank or unchanged text writes nothing.
        val noteId = draft.noteId ?: return null
        // Unchanged or blank sticky text returns before the paywall, so closing an untouched
        // editor never prompts.
        if (text.isBlank() || text == draft.initial) return null
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = state.freeSurface)) return null
        return state.session.edit { annotations -> annotations.updateText(noteId, text) }
    }

    /** Clear the open note: empty the mark's note, or delete a sticky. Closes the editor. */
    fun deleteNote() {
        val draft = noteDraft ?: return
        noteDraft = null
        val markupId = draft.markupId
        if (markupId != null) {
            state.writeMarkupNote(markupId, "")
        } else {
            // A sticky is deleted through deleteAnnotation, which applies the paywall and clears
            // edit mode for it.
            draft.noteId?.let(::deleteAnnotation)
        }
    }

    /** Recolor the annotation [id] to [index] of the palette (edit mode). */
    fun recolorAnnotation(id: String, index: Int) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = state.freeSurface)) return
        // The picked color also becomes the one used for the next mark.
        paletteIndex = index
        scope.launch {
            state.annotations.setColor(id, ReaderState.PALETTE[index])
            state.sync()
        }
    }

    // --- quote copy ---
    /**
     * The live selection, else the selected annotation's text, as a quotable passage
     * with its pages and page labels; null when there's nothing to quote.
     */
    internal fun getSelectedQuote(): QuotedPassage? {
        val spans = selectedSpans
        if (spans.isNotEmpty()) {
            return QuotedPassage(
                ReadingText.copyText(spans),
                ReadingText.pages(spans, sources),
                state.pageLabels,
            )
        }
        val ann = selectedAnnotation ?: return null
        val text = ann.displayText?.takeIf { it.isNotBlank() } ?: return null
        return QuotedPassage(
            text,
            state.annotationPages(ann.id),
            state.pageLabels,
        )
    }

    /** The selection as clip-ready text, or null. */
    fun copyText(withPage: Boolean): String? =
        getSelectedQuote()?.let { if (withPage) it.withPage else it.text }

    /** A block (its whole text, or a figure/table's caption) as a quotable passage; null when empty. */
    internal fun blockQuote(item: ReadingItem): QuotedPassage? {
        val text = if (item.type == "figure" || item.type == "table") item.captionText ?: item.text else item.text
        val clean = text?.takeIf { it.isNotBlank() } ?: return null
        // The pages its source lines come from, else its own page.
        val pages = sources[item.sourceBlockId]?.lines?.map { it.pageIndex }?.distinct()?.sorted()
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(item.sourcePage - 1)
        return QuotedPassage(clean, pages, state.pageLabels)
    }

    fun blockText(item: ReadingItem, withPage: Boolean): String? =
        blockQuote(item)?.let { if (withPage) it.withPage else it.text }

    /** Put the selection on the system clipboard, optionally with its page; true on success. */
    fun copy(withPage: Boolean, via: Analytics.Via = Analytics.Via.BUTTON): Boolean {
        // Copying with page counts as using the hint's feature; a plain copy offers the hint.
        if (withPage) HintCenter.featureUsed(HintId.COPY_WITH_PAGE)
        else HintCenter.offer(HintId.COPY_WITH_PAGE)
        // False when there is no text to copy or the clipboard write threw.
        val copied = copyText(withPage)?.let(::toClipboard) ?: return false
        if (copied && withPage) {
            Analytics.featureUsed(Analytics.Feature.COPY_WITH_PAGE, via, Analytics.Surface.READING)
        }
        return copied
    }

    /** Copy the current selection with a citation for this paper; false when nothing was copied. */
    fun copyWithCitation(via: Analytics.Via = Analytics.Via.BUTTON): Boolean =
        copyWithCitation(getSelectedQuote(), via)

    /** Copy one block with its citation. */
    fun copyBlockWithCitation(item: ReadingItem): Boolean = copyWithCitation(blockQuote(item), Analytics.Via.MENU)

    /** Copy [passage] with its citation; false when there is no passage. */
    private fun copyWithCitation(passage: QuotedPassage?, via: Analytics.Via): Boolean {
        if (passage == null) return false
        // Always reports true once a passage exists, whatever the copy's outcome.
        CopyWithCitation.copy(passage, state.paper, state.handOff, via, Analytics.Surface.READING)
        return true
    }

    // --- selection-to-note ---
    /**
     * The current passage with its note provenance, from the live selection, else
     * the selected annotation; null when there's nothing to send.
     */
    val selectedPassage: NotePassage?
        get() {
            val spans = selectedSpans
            if (spans.isNotEmpty()) {
                val pages = ReadingText.pages(spans, sources)
                val first = spans.first()
                val source = NoteSource.readingSelection(
                    state.paper,
                    first.item.sourceBlockId,
                    first.start until first.end,
                    pages.firstOrNull() ?: (first.item.sourcePage - 1),
                )
                return NotePassage(
                    ReadingText.copyText(spans),
                    pages,
                    source = source,
                )
            }
            val ann = selectedAnnotation ?: return null
            val pages = state.annotationPages(ann.id)
            val source = NoteSource.annotation(state.paper, ann, pages, NoteSource.Mode.READING)
            // A sticky carries only its own note; a mark carries its text and its note.
            val passage = if (ann.kind == "sticky_note") {
                NotePassage(null, pages, ann.text, source)
            } else {
                NotePassage(
                    ann.displayText,
                    pages,
                    state.markupNoteText(ann.id),
                    source,
                )
            }
            // A passage with nothing to send counts as no passage, so canSendToNote is false for
            // it.
            return passage.takeIf { !it.isEmpty }
        }

    /** True when there's a note beside and a passage to send to it. */
    val canSendToNote: Boolean get() = state.noteBeside != null && selectedPassage != null

    /**
     * @param surface the analytics surface; null derives it from whether text is selected.
     */
    fun sendToNote(surface: Analytics.ThemeSurface? = null): Boolean =
        state.sendToNote(selectedPassage, surface = surface
            ?: if (selectedSpans.isNotEmpty()) Analytics.ThemeSurface.READING_SELECTION
            else Analytics.ThemeSurface.READING_MARKUP
        )

    fun sendBlockToNote(item: ReadingItem): Boolean {
        val text = blockText(item, false) ?: return false
        val pages = sources[item.sourceBlockId]?.lines?.map { it.pageIndex }?.distinct()?.sorted()
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(item.sourcePage - 1)
        val source = NoteSource.block(state.paper, item, pages.first())
        return state.sendToNote(
            NotePassage(text, pages, source = source),
            surface = Analytics.ThemeSurface.READING_SELECTION,
        )
    }

    // --- similar-to-selection ---
    /** Find papers similar to the current selection or annotation. */
    fun findSimilar(source: Analytics.RelatedSource? = null): Boolean = state.findSimilar(
        SimilarQuery.fromReading(this),
        source ?: if (selectedSpans.isNotEmpty()) Analytics.RelatedSource.SELECTION
        else Analytics.RelatedSource.ANNOTATION,
    )

    // --- block-level export: a figure/table's own png / csv / copy buttons ---
    private inline fun withCard(
        item: ReadingItem,
        block: (FigureTableExtractor.Extract, OpenPdfDocument) -> Unit,
    ) {
        val extract = FigureTableExtractor.fromReadingItem(item, sources) ?: return
        val doc = state.document ?: return
        block(extract, doc)
    }

    private fun tableKey(grid: TableGrid, sure: String, check: String): String =
        if (grid.confidence == TableGrid.Confidence.HIGH) sure else check

    fun saveFigure(item: ReadingItem) = withCard(item) { extract, doc ->
        val file = ExportChooser.saveFile(Strings.get("export.chooser.png"), "${extract.stem}.png", ".png")
            ?: return@withCard
        state.handOff.run("export.busy.png", "export.error.write") {
            // Rendering runs on the shared background context, PNG encoding on Default and the
            // file write on IO, keeping all three off the UI thread.
            val bmp = withContext(BackgroundWork.context) { FigureTableExtractor.render(doc, extract) }
                ?: return@run HandOffNotice(Strings.get("export.error.write"), true)
            val png = withContext(Dispatchers.Default) { ImageFiles.pngBytes(bmp) }
            withContext(Dispatchers.IO) { file.writeBytes(png) }
            exportedCard(copied = false)
            HandOffNotice(Strings.get("export.done.file", file.name), reveal = file.parentFile)
        }
    }

    private fun exportedCard(copied: Boolean) = Analytics.exportCompleted(
        Analytics.ExportKind.FIGURES, Analytics.ExportScope.CARD,
        1, 1, false, copied,
    )

    fun copyFigure(item: ReadingItem) = withCard(item) { extract, doc ->
        state.handOff.run("export.busy.png", "export.error.clipboard") {
            val bmp = withContext(BackgroundWork.context) { FigureTableExtractor.render(doc, extract) }
                ?: return@run HandOffNotice(Strings.get("export.error.clipboard"), true)
            if (ImageClipboard.copy(bmp)) {
                exportedCard(copied = true)
                HandOffNotice(Strings.get("reading.copied"))
            } else {
                HandOffNotice(Strings.get("export.error.clipboard"), true)
            }
        }
    }

    /** The table's grid, extracted off the UI thread. */
    private suspend fun gridOf(doc: OpenPdfDocument, extract: FigureTableExtractor.Extract): TableGrid =
        withContext(BackgroundWork.context) { FigureTableExtractor.tableGrid(doc, extract) }

    fun saveTable(item: ReadingItem) = withCard(item) { extract, doc ->
        val file = ExportChooser.saveFile(Strings.get("export.chooser.csv"), "${extract.stem}.csv", ".csv")
            ?: return@withCard
        state.handOff.run("export.busy.csv", "export.error.write") {
            val grid = gridOf(doc, extract)
            // An empty grid writes no file and reports that the table has no text.
            if (grid.isEmpty) return@run HandOffNotice(Strings.get("reading.table.noText"), true)
            val bytes = Csv.bytes(grid.rows)
            withContext(Dispatchers.IO) { file.writeBytes(bytes) }
            exportedCard(copied = false)
            HandOffNotice(
                Strings.get(tableKey(grid, "export.done.file", "reading.table.savedCheck"), file.name),
                reveal = file.parentFile,
            )
        }
    }

    fun copyTable(item: ReadingItem) = withCard(item) { extract, doc ->
        state.handOff.run("export.busy.csv", "export.error.clipboard") {
            val grid = gridOf(doc, extract)
            if (grid.isEmpty) return@run HandOffNotice(Strings.get("reading.table.noText"), true)
            if (toClipboard(Csv.tsv(grid.rows))) {
                exportedCard(copied = true)
                HandOffNotice(Strings.get(tableKey(grid, "reading.copied", "reading.table.copiedCheck")))
            } else {
                HandOffNotice(Strings.get("export.error.clipboard"), true)
            }
        }
    }

    /** Put [text] on the system clipboard; true on success. */
    fun toClipboard(text: String): Boolean = runCatching {
        // Any clipboard failure, such as the clipboard being busy, is turned into false rather
        // than thrown.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }.isSuccess

    // --- search-in-paper ---

    /** The hits that fall in one block's content, in document order, for the prose to underline. */
    fun hitsIn(itemIndex: Int, caption: Boolean): List<Int> =
        hitsByItem[itemIndex to caption].orEmpty()

    /** Flash [hit] for a moment after a jump. Bounded, so it can't linger. */
    internal fun flash(hit: ReadingSearchHit) {
        flash = hit
        scope.launch {
            delay(FLASH_MILLIS)
            // Cleared only if no newer flash replaced it during the delay, so a later jump keeps
            // its own full 2.5 seconds.
            if (flash == hit) flash = null
        }
    }

    internal val currentHit: ReadingSearchHit? get() = searchHits.getOrNull(searchIndex)

    /** Open the bar and request focus for it. */
    fun openSearch() {
        searchOpen = true
        findFocusRequests++
    }

    /** Close and clear, so the next paper starts clean. */
    fun closeSearch() {
        // Reported before the query is cleared, since noteSearch reads searchQuery and searchHits.
        noteSearch()
        searchOpen = false
        updateQuery("")
    }

    /** Re-derive the hits for [query] from the current column. */
    fun updateQuery(query: String) {
        searchQuery = query
        // Remembered so refreshSearch can tell whether the column changed under the current hits.
        hitItems = items
        val hits = ReadingSearch.hits(items, query)
        hitsByItem = buildMap<Pair<Int, Boolean>, MutableList<Int>> {
            // Keys are (item index, inCaption); each value lists hit indices in ascending order
            // because hits are walked in order. For hits at items 2, 2(caption), 2 the map is
            // {(2,false)=[0,2], (2,true)=[1]}.
            hits.indices.forEach { i -> getOrPut(hits[i].itemIndex to hits[i].inCaption) { mutableListOf() }.add(i) }
        }
        searchHits = hits
        // Any new query resets to the first hit; the reveal is bumped only when there is a hit to
        // scroll to.
        searchIndex = 0
        if (searchHits.isNotEmpty()) searchReveal++
    }

    /** Re-run the query when the column was re-derived under it. */
    fun refreshSearch() {
        // Reference comparison: a column list re-derived by the reader state is a new instance, so
        // the query is re-run; typing reuses the same list and goes through updateQuery directly.
        if (searchQuery.isNotBlank() && hitItems !== items) updateQuery(searchQuery)
    }

    /** Next / previous, wrapping. */
    fun stepSearch(delta: Int) {
        if (searchHits.isEmpty()) return
        searchIndex = ReadingSearch.step(searchIndex, delta, searchHits.size)
        // Bumped even when stepping lands on the same index (a single hit), so the view still
        // scrolls.
        searchReveal++
        noteSearch()
    }

    /** Report a committed, distinct query once (word count and hit count, never the text). */
    fun noteSearch() {
        val query = searchQuery.trim()
        // Blank or repeated queries are not reported, so stepping through one query's hits reports
        // it once.
        if (query.isEmpty() || query == reportedQuery) return
        reportedQuery = query
        state.noteSearched()
        Analytics.searchInPaper(Analytics.wordCount(query), searchHits.size, Analytics.Surface.READING)
    }

    /** Load the stored bookmarks. */
    suspend fun loadBookmarks() { bookmarks = bookmarkStore.load() }

    /** Whether [item] is bookmarked. */
    fun isBookmarked(item: ReadingItem): Boolean = bookmarks.any { it.blockId == item.id }

    /** Add or remove the bookmark for [item], then persist the bookmarks. */
    fun toggleBookmark(item: ReadingItem): Job {
        if (!isBookmarked(item)) {
            Analytics.featureUsed(Analytics.Feature.BOOKMARK_ADDED, surface = Analytics.Surface.READING)
        }
        // isBookmarked is read again here, before bookmarks is reassigned, so it agrees with the
        // analytics check above.
        val updated = if (isBookmarked(item)) {
            bookmarks.filterNot { it.blockId == item.id }
        } else {
            val text = item.text ?: item.captionText ?: ""
            // Stores at most the first 80 characters of the block's text, or its caption when it
            // has no text.
            bookmarks + ReadingBookmark(item.id, text.take(80), item.sourcePage)
        }
        bookmarks = updated
        // Saved from a snapshot taken now, so a later toggle can't change what this launch writes.
        val snapshot = bookmarks
        return scope.launch {
            try {
                bookmarkStore.save(snapshot)
            } catch (error: Throwable) {
                Log.w(TAG, "bookmark save: ${error::class.simpleName}")
            }
        }
    }

    /** Remove by block id: toggle when its block is in the column, else drop the entry. */
    fun removeBookmark(bookmark: ReadingBookmark): Job? {
        // A bookmark whose block is in the column goes through toggleBookmark and its logged save;
        // one whose block is gone is dropped here and its save failures are swallowed.
        items.firstOrNull { it.id == bookmark.blockId }?.let { return toggleBookmark(it) }
        bookmarks = bookmarks.filterNot { it.blockId == bookmark.blockId }
        val snapshot = bookmarks
        return scope.launch {
            runCatching { bookmarkStore.save(snapshot) }
        }
    }

    // --- external-change watchers ---

    /**
     * Poll the annotation and ink sidecars every [intervalMs] and reload either one
     * when its stamp moved and its bytes differ from the loaded document. Cancellation
     * propagates; other failures are logged and polling goes on.
     */
    suspend fun watchSidecars(intervalMs: Long = 1_500) {
        val annotationFile = AnnotationSidecarStore.sidecarFor(state.paper.file)
        val inkFile = InkSidecarStore.sidecarFor(state.paper.file)
        var seenAnnotations = stamp(annotationFile)
        var seenInk = stamp(inkFile)
        // Runs until the calling coroutine is cancelled; the stamps are read once up front so the
        // first pass compares against the state at start.
        while (true) {
            delay(intervalMs)
            try {
                val annotations = stamp(annotationFile)
                if (annotations != seenAnnotations) {
                    // The stamp is taken as seen before the byte check, so a changed stamp with
                    // identical bytes is not re-read on every poll.
                    seenAnnotations = annotations
                    // Bytes equal to the loaded document mean the change came from this surface's
                    // own write, so nothing is reloaded.
                    if (changedOnDisk(state.annotations.doc, annotationFile)) {
                        state.annotations.load()
                    }
                }
                val ink = stamp(inkFile)
                if (ink != seenInk) {
                    seenInk = ink
                    if (changedOnDisk(state.ink.doc, inkFile)) {
                        state.ink.load()
                        // Bumped only after a real ink reload, so the view redraws ink only then.
                        inkReloads++
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                // An unreadable sidecar keeps the local document.
                Log.w(TAG, "sidecar reload: ${failure::class.simpleName}")
            }
        }
    }

    /** The file's modification time and length. */
    private suspend fun stamp(file: File): Pair<Long, Long> =
        withContext(Dispatchers.IO) { file.lastModified() to file.length() }

    /** Whether the file's bytes differ from [doc]. */
    private suspend fun changedOnDisk(file: File, doc: ByteArray): Boolean =
        withContext(Dispatchers.IO) { file.isFile && !file.readBytes().contentEquals(doc) }

    companion object {
        private const val TAG = "BradaniaReading"
    }

    /** A span resolved to its source block, annotation positions and per-page rects, awaiting a write. */
    private class ResolvedSpan(
        val span: ReadingSpan,
        val source: SourceBlock,
        val positions: List<AnnotationPosition>,
        val rectsByPage: Map<Int, List<RectF>>,
    )
}
