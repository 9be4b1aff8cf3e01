package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ink.NoteStroke
import com.bradania.zotero.ink.StoredStroke
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.AnnotationHideToggle
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderState(
    internal val scope: CoroutineScope,
    private val session: PaperSession,
) {
    enum class Mode { PDF, READING }

    enum class Tool { SELECT, STICKY, AREA, TEXT, IMAGE, PEN, ERASER, MARKER }

    internal var closed = false

    /** Toggle hiding of [kinds]; hiding anything drops a hidden selection and returns to the select tool. */
    fun toggleHidden(kinds: Set<HideOption>) {
        hidden = AnnotationHideToggle.toggled(hidden, kinds)
        if (hidden.isNotEmpty()) {
            // A selected annotation whose kind is now hidden would stay selected while invisible,
            // so the selection is cleared.
            selectedAnnotation?.let { if (HideOption.of(it.kind) in hidden) clearSelection() }
            if (tool != Tool.SELECT) tool = Tool.SELECT
        }
    }

    /** [toggleHidden] done by the reader, reported with how it was reached. */
    fun toggleHiddenByReader(kinds: Set<HideOption>, via: Analytics.Via) {
        // The state before the toggle is captured so the report can tell hiding from showing.
        val wasHidden = hidden.isNotEmpty()
        toggleHidden(kinds)
        AnnotationHideToggle.report(wasHidden, hidden.isNotEmpty(), via, mode == Mode.READING)
    }

    val hiddenBannerShown: Boolean get() = AnnotationHideToggle.bannerShown(hidden)

    /** The banner's button shows everything that is hidden. */
    fun showHiddenFromBanner() {
        // Passing the whole hidden set toggles every hidden kind, which shows them all again.
        if (hidden.isNotEmpty()) toggleHiddenByReader(hidden, Analytics.Via.BUTTON)
    }

    /** A sticky note placed on the page and waiting for its text. */
    var stickyDraft by mutableStateOf<StickyDraft?>(null)
        private set

    var openNoteIds by mutableStateOf<List<String>>(emptyList())
        private set

    /** The note showing in the panel (the most recently opened), or null when closed. */
    val openNoteId: String? get() = openNoteIds.lastOrNull()

    /** The note being edited: its id and its text before the edit. */
    var noteEdit by mutableStateOf<Pair<String, String>?>(null)
        private set

    /** The last note closed by [dismissNote] and when. */
    private var noteDismissed: Pair<String, Long>? = null

    /** With the sticky tool, place a draft note at [point] on [pageIndex]. */
    fun placeStickyAt(pageIndex: Int, point: Offset) {
        if (tool != Tool.STICKY) return
        // When annotating is not allowed, the tool falls back to select so the next press does not
        // ask again.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, allowReadingMode = freeSurface)) {
            tool = Tool.SELECT
            return
        }
        stickyDraft = StickyDraft(pageIndex, point.x, point.y)
        tool = Tool.SELECT
    }

    fun cancelStickyNote() {
        stickyDraft = null
    }

    /** Save the draft sticky note with [text], or open it for handwriting when [toWriteByHand]. */
    fun confirmStickyNote(text: String, toWriteByHand: Boolean = false): Job? {
        val draft = stickyDraft ?: return null
        // The draft is cleared before any check, so a refused or blank confirmation still discards
        // it.
        stickyDraft = null
        // Blank text is only accepted when the note is to be written by hand.
        if (text.isBlank() && !toWriteByHand ||
            !Paywall.require(Analytics.PaywallGate.ANNOTATE, allowReadingMode = freeSurface)
        ) return null
        HintCenter.featureUsed(HintId.READER_BASICS)
        if (!toWriteByHand) {
            HintCenter.offer(HintId.STICKY_MOVE)
            return addStickyNote(draft.pageIndex, draft.x, draft.y, text)
        }
        // Handwriting needs the new note's id, which the edit does not return; the ids present
        // before the edit let the added row be found by difference after it finishes.
        val before = annotations.highlights.mapTo(HashSet()) { it.id }
        // A blank text is saved as an empty body, so a note opened for handwriting starts with no
        // text.
        val made = addStickyNote(draft.pageIndex, draft.x, draft.y, text.takeIf { it.isNotBlank() } ?: "")
        // Once saved, open the new note straight to handwriting
        return scope.launch {
            made?.join()
            // If no new row appears after the edit, for example because the edit failed, nothing
            // is opened for writing.
            val added = annotations.highlights.firstOrNull { it.id !in before } ?: return@launch
            stickiesOpeningToWrite = stickiesOpeningToWrite + added.id
            showNote(added.id)
        }
    }

    private fun addStickyNote(pageIndex: Int, x: Float, y: Float, text: String) =
        AnnotationPosition(x, y, x, y, pageIndex + 1).let { position ->
            session.edit { doc -> doc.addStickyNote(position, text, pageIndex, x, y) }
        }

    var stickiesOpeningToWrite by mutableStateOf<Set<String>>(emptySet())
        internal set

    val stickyInkAvailable get() = ink.persistent

    /** The handwriting strokes of sticky note [id]. */
    fun stickyStrokes(id: String): List<StoredStroke> {
        // Read so callers refresh when the ink changes
        ink.revision
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return emptyList()
        return ink.noteStrokes(row.id, row.remoteKey)
    }

    fun beginStickyHandwriting(): Boolean =
        Paywall.require(Analytics.PaywallGate.ANNOTATE, allowReadingMode = freeSurface)

    /** Save handwriting changes on sticky note [id]; false when the note is gone. */
    suspend fun writeStickyInk(id: String, added: List<NoteStroke>, erased: Set<String>): Boolean {
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return false
        return session.writeNoteInk(row.id, row.remoteKey, added, erased)
    }

    fun stickyHandwritingUsed() {
        Analytics.featureUsed(Analytics.Feature.STICKY_HANDWRITING, surface = Analytics.Surface.PDF)
    }

    /** Open a note (place its panel). [keepOthers] adds to the open set (stacked panels); null closes all. */
    fun showNote(id: String?, keepOthers: Boolean = AppPrefs.stickyPanelMultiOpen) {
        // Only count opens of a note that isn't already open
        if (id != null && id !in openNoteIds) {
            Analytics.featureUsed(Analytics.Feature.STICKY_PANEL_OPENED, surface = Analytics.Surface.PDF)
        }
        openNoteIds = when {
            id == null -> emptyList()
            // Removing the id before appending moves an already open note to the end, making it
            // the one shown by openNoteId with no duplicate entry.
            keepOthers -> (openNoteIds - id) + id
            else -> listOf(id)
        }
        if (id != null) selectAnnotation(id)
        // An edit in progress on a different note is dropped; reopening the note being edited
        // keeps the edit.
        if (noteEdit?.first != id) noteEdit = null
    }

    /** Close one panel without touching the others. */
    fun closeNote(id: String) {
        openNoteIds = openNoteIds - id
        stickiesOpeningToWrite = stickiesOpeningToWrite - id
        if (noteEdit?.first == id) noteEdit = null
    }

    /**
     * Dismiss the open note. Single-open remembers what was just closed so a
     * press on the same note right after doesn't reopen it — see [toggleNote].
     */
    fun dismissNote() {
        // With several panels open, a dismiss would close all of them, so it is ignored and panels
        // close one at a time through closeNote.
        if (AppPrefs.stickyPanelMultiOpen) return
        openNoteId?.let { noteDismissed = it to System.currentTimeMillis() }
        showNote(null)
    }

    /** A press on a note toggles it: opens it, or closes it if it is open. */
    fun toggleNote(id: String) {
        // A dismiss that closed this same note a moment ago shouldn't be undone by this press
        val justClosed = noteDismissed?.let { it.first == id && System.currentTimeMillis() - it.second < 500 } == true
        noteDismissed = null

        when {
            id in openNoteIds -> closeNote(id)
            // The dismiss already closed the panel, so this press keeps it closed instead of
            // opening the note again.
            justClosed -> showNote(null)
            else -> showNote(id)
        }
    }

    /** Start editing a marker's comment in its panel's single inline field. */
    fun beginEditNote(id: String) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, allowReadingMode = freeSurface)) return
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return
        noteEdit = row.id to (MarkupNotes.body(row) ?: "")
    }

    /** Abandon the note edit; a text note's panel closes with it. */
    fun cancelNoteEdit() {
        val id = noteEdit?.first
        noteEdit = null
        // A text note's panel only exists for its edit, so it closes with a cancelled edit.
        if (id != null && kindOf(id) == "text") closeNote(id)
    }

    private fun kindOf(id: String) =
        annotations.highlights.firstOrNull { it.id == id }?.kind

    /**
     * Save a marker's comment. Unchanged text is a no-op, and so is blank text
     * for kinds that keep their body in the text.
     */
    fun confirmNoteEdit(text: String): Job? {
        // The edit ends before any early return, so a no-op or refused save still leaves editing.
        val (id, before) = noteEdit ?: return null
        noteEdit = null
        val kind = kindOf(id)
        // Text notes close their panel when the edit ends
        if (kind == "text") closeNote(id)
        // Comparing with the text from when the edit began avoids saving an untouched comment.
        if (text == before) return null
        // For kinds keeping their body in the text, a blank save would leave an empty annotation,
        // so it is skipped.
        if (text.isBlank() && AnnotationKind.BODY_IN_TEXT.contains(kind)) return null
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, allowReadingMode = freeSurface)) return null
        // A markup's note cleared of its text closes its panel
        if (text.isBlank() && noteMarkup(id) != null) closeNote(id)
        return session.edit { doc -> doc.saveNoteComment(id, text) }
    }

    /** Move a sticky to a dropped position on [pageIndex]; PDF pt, top-left, clamped to the page. */
    fun moveSticky(id: String, pageIndex: Int, point: Offset): Job? {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, allowReadingMode = freeSurface)) return null
        HintCenter.featureUsed(HintId.STICKY_MOVE)
        // A page index with no known size cannot be clamped, so the move is dropped.
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        // Clamping keeps a drop past the page edge on the page; on a 612 x 792 page, a drop at
        // (700, -5) becomes (612, 0).
        val x = point.x.coerceIn(0f, size.width.toFloat())
        val y = point.y.coerceIn(0f, size.height.toFloat())
        // The document edit takes the one-based page number.
        return session.edit { doc -> doc.moveNote(id, pageIndex + 1, x, y) }
    }

    /** The note attached to a markup marker. */
    fun markupNote(markupId: String) =
        MarkupNotes.noteFor(markupId, annotations.highlights)

    /** A marker's note text, for the tooltip and the panel; null when it has none. */
    fun markupNoteText(markupId: String): String? =
        markupNote(markupId)?.comment?.ifBlank { null }

    /** The markup a note belongs to, or null. */
    fun noteMarkup(noteId: String) =
        MarkupNotes.markupFor(noteId, annotations.highlights)
}
