package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.MarkupNotes
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

class ReaderState(private val session: PaperSession) {

    private var closed = false

    // Input modes of the reader canvas.
    enum class Tool {
        SELECT,
        STICKY,
        AREA,
        PEN,
        ERASER,
        MARKER
    }

    /** The highlights whose layer is not hidden. */
    val shownHighlights: List<StoredHighlight>
        get() = if (hidden.isEmpty()) annotations.highlights
        else annotations.highlights.filterNot { HideOption.of(it.kind) in hidden }

    /** Shows all layers again. */
    fun showAnnotations() {
        hidden = emptySet()
    }

    /** Shows all, or hides [kinds] when nothing is hidden yet. */
    fun toggleHidden(kinds: Set<HideOption>) {
        // This toggles: when anything is hidden, every layer is shown again and kinds is ignored.
        hidden = if (hidden.isEmpty()) kinds else emptySet()
        // Hiding the selected annotation's layer drops the selection.
        if (hidden.isNotEmpty()) {
            selectedAnnotation?.let { if (HideOption.of(it.kind) in hidden) clearSelection() }
            // With a layer hidden, drawing tools are turned off and SELECT is used.
            if (tool != Tool.SELECT) tool = Tool.SELECT
        }
    }

    var stickyDraft by mutableStateOf<StickyDraft?>(null)
        private set
    var openNoteIds by mutableStateOf<List<String>>(emptyList())
        private set

    /** The most recently opened note. */
    val openNoteId: String? get() = openNoteIds.lastOrNull()

    /** The note currently open for editing: its id and its text before the edit. */
    var noteEdit by mutableStateOf<Pair<String, String>?>(null)
        private set

    /** Places a sticky draft from the STICKY tool; the note itself is created on
     *  confirm. */
    fun placeStickyAt(pageIndex: Int, point: Offset) {
        if (tool != Tool.STICKY) return
        // A blocked paywall still resets the tool to SELECT, so the STICKY tool does not stay
        // armed.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) { tool = Tool.SELECT; return }
        stickyDraft = StickyDraft(pageIndex, point.x, point.y)
        tool = Tool.SELECT
    }

    /** Drops the draft without creating anything. */
    fun cancelStickyNote() { stickyDraft = null }

    /** Creates the sticky note from the draft. Returns the edit Job, or null when
     *  there is no draft, the text is blank or the paywall blocks it. */
    fun confirmStickyNote(text: String): kotlinx.coroutines.Job? {
        val draft = stickyDraft ?: return null
        // The draft is cleared before the blank and paywall checks, so any early return still
        // discards it.
        stickyDraft = null
        if (text.isBlank()) return null
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        // Creating a note counts as reader basics; the next hint is that a note can move.
        com.bradania.desktop.ui.help.HintCenter.featureUsed(
            com.bradania.mendeley.help.HintId.READER_BASICS,
        )
        com.bradania.desktop.ui.help.HintCenter.offer(
            com.bradania.mendeley.help.HintId.STICKY_MOVE,
        )
        return addStickyNote(draft.pageIndex, draft.x, draft.y, text)
    }

    private fun addStickyNote(pageIndex: Int, x: Float, y: Float, text: String): Job {
        // The position is a zero-size rectangle at the point, and its page number is one-based, so
        // pageIndex 0 becomes page 1.
        val position = AnnotationPosition(x, y, x, y, pageIndex + 1)
        return session.edit {
            com.bradania.mendeley.annotations.Recolorer.addStickyNoteEdit(
                position = position,
                text = text,
                localId = "sticky_${pageIndex}_${x.roundToInt()}_${y.roundToInt()}",
            )
        }
    }

    /** Opens a note panel. With [keepOthers] the note is added to the open panels,
     *  otherwise it replaces them. Opening also selects the note. */
    fun showNote(id: String?, keepOthers: Boolean = AppPrefs.stickyPanelMultiOpen) {
        // Analytics: only a genuinely new open (not a re-toggle) counts.
        if (id != null && id !in openNoteIds) {
            Analytics.featureUsed(Analytics.Feature.STICKY_PANEL_OPENED, surface = Analytics.Surface.PDF)
        }
        openNoteIds = when {
            id == null -> emptyList()
            // Removing then appending moves an already open id to the end, so it becomes
            // openNoteId without appearing twice.
            keepOthers -> openNoteIds - id + id
            else -> listOf(id)
        }
        if (id != null) selectAnnotation(id)
        // Close an editor that belongs to a different note.
        if (noteEdit?.first != id) noteEdit = null
    }

    // The note last closed by dismissNote and when, so a click right after the
    // dismiss keeps the panels closed instead of reopening them.
    private var noteDismissed: Pair<String, Long>? = null

    /** Close one comment. */
    fun closeNote(id: String) {
        openNoteIds = openNoteIds - id
        if (noteEdit?.first == id) noteEdit = null
    }

    /** Closes the open panels, remembering the topmost one. Does nothing when
     *  several panels may be open at once. */
    fun dismissNote() {
        // With multi-open panels enabled, dismissing does nothing and leaves the panels open.
        if (AppPrefs.stickyPanelMultiOpen) return // multi-open closes its own panels
        openNoteId?.let { noteDismissed = it to System.currentTimeMillis() }
        showNote(null)
    }

    /** Toggle: re-clicking an open marker closes its panel; a freshly dismissed
     *  marker was already closed by dismissNote, so its re-click stays closed
     *  instead of reopening. */
    fun toggleNote(id: String) {
        val justDismissed = noteDismissed
            ?.let { it.first == id && System.currentTimeMillis() - it.second < 500 } ?: false
        noteDismissed = null
        // An open note closes on re-click; a note dismissed moments ago also stays closed, since
        // dismissNote already closed it and reopening would undo the user's click.
        if (id in openNoteIds) closeNote(id) else if (justDismissed) showNote(null) else showNote(id)
    }

    /** Open the note for inline editing pre-filled with its current text. Gated
     *  before the editor shows. */
    fun beginEditNote(id: String) {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        val note = annotations.highlights.firstOrNull { it.id == id } ?: return
        noteEdit = id to note.text.orEmpty()
    }

    fun cancelNoteEdit() { noteEdit = null }

    /** Saves the inline edit. A blank text on a sticky note is ignored unless the
     *  note is linked to a markup; then the note is detached from it. Returns the
     *  edit Job (null when unchanged/blocked). */
    fun confirmNoteEdit(text: String): kotlinx.coroutines.Job? {
        val (id, original) = noteEdit ?: return null
        noteEdit = null
        // An unchanged text makes no edit and does not reach the paywall.
        if (text == original) return null
        val kind = annotations.highlights.firstOrNull { it.id == id }?.kind
        // A blank text on a sticky note linked to a markup detaches it from that markup instead of
        // saving an empty note.
        val detach = text.isBlank() && kind == "sticky_note" && noteMarkup(id) != null
        // A blank text on an unlinked sticky note is dropped, and noteEdit is already cleared.
        if (text.isBlank() && kind == "sticky_note" && !detach) return null
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        if (detach) {
            closeNote(id)
            return session.edit { com.bradania.mendeley.annotations.Recolorer.clearMarkupNoteEdit(id) }
        }
        return session.edit { com.bradania.mendeley.annotations.Recolorer.updateNoteEdit(id, text) }
    }

    /** Moves a stored sticky, clamped to its page and gated like every annotation
     *  edit. It never selects the pin or opens its panel. */
    fun moveSticky(id: String, pageIndex: Int, point: Offset): kotlinx.coroutines.Job? {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        com.bradania.desktop.ui.help.HintCenter.featureUsed(
            com.bradania.mendeley.help.HintId.STICKY_MOVE,
        )
        // A page index with no known size makes no edit.
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        // The point is clamped into the page, so x = -5 on a 600-wide page becomes 0 and x = 700
        // becomes 600.
        val x = point.x.coerceIn(0f, size.width.toFloat())
        val y = point.y.coerceIn(0f, size.height.toFloat())
        return session.edit {
            com.bradania.mendeley.annotations.Recolorer.moveStickyEdit(id, pageIndex, x, y)
        }
    }

    /** The linked note for a markup (markup→note arrow), or null. */
    fun markupNote(markupId: String): StoredHighlight? =
        MarkupNotes.noteFor(markupId, annotations.highlights)

    /** The markup's own `comment` plus any linked note's text, joined by a line
     *  break, or null when neither has text. */
    fun markupNoteText(markupId: String): String? {
        val own = annotations.highlights.firstOrNull { it.id == markupId }
            ?.comment?.takeIf { it.isNotBlank() }
        val linked = markupNote(markupId)?.text?.takeIf { it.isNotBlank() }
        // Returns null when neither text is present; with both, the markup's own comment comes
        // first.
        return listOfNotNull(own, linked).joinToString("\n").ifEmpty { null }
    }

    /** Reverse: the markup a note couples to (note→markup arrow), or null. */
    fun noteMarkup(noteId: String): StoredHighlight? =
        MarkupNotes.markupFor(noteId, annotations.highlights)

    /** Opens the linked note for a markup. A markup without a note gets a sticky
     *  draft anchored at it instead: gated first, then the tool switches to SELECT
     *  and the open panels close. */
    fun openMarkupNote(markupId: String) {
        // A markup that already has a note only opens that note, with no paywall check.
        markupNote(markupId)?.let { showNote(it.id); return }
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        val anchor = MarkupNotes.anchor(
            annotations.highlights.filter { it.id == markupId },
        ) ?: return
        tool = Tool.SELECT
        // The open panels close so the new draft is not shown next to another note.
        showNote(null)
        stickyDraft = StickyDraft(
            pageIndex = anchor.first,
            x = anchor.second.x,
            y = anchor.second.y,
            markupId = markupId,
        )
    }

}
