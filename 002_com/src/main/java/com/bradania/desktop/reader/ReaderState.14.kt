package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.PaywallGate
import com.bradania.zotero.reader.AreaHighlightEdit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The app-level reader state: plain Compose state holding the open
 * document ([session]), the interaction flags and the side-effecting
 * actions.
 */
class ReaderState(
    private val scope: CoroutineScope,
    val session: PaperSession,
) {
    /** The tools of the reader. */
    enum class Tool {
        SELECT,
        STICKY,
        AREA,
        TEXT,
        IMAGE,
        PEN,
        ERASER,
        MARKER,
    }

    // ---- Annotations ----------------------------------------------------

    /** Open a note card for a markup, adopting its body when there is one. */
    fun openMarkupNote(markupId: String) {
        // A markup that already has a note just shows it, without the paywall check; only starting
        // a new note is gated.
        if (markupNote(markupId) != null) return showNote(markupId)
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        if (noteMarkup(markupId) == null) return
        tool = Tool.SELECT
        showNote(markupId)
        // The edit starts with an empty body, so writeMarkupNote treats a still blank body as
        // unchanged.
        noteEdit = markupId to ""
    }

    /** Save a markup's note body; an unchanged or still blank body is skipped. */
    fun writeMarkupNote(markupId: String, text: String): Job? {
        val current = markupNote(markupId)?.comment.orEmpty()
        // Blank to blank counts as no change, so whitespace alone never writes a note; an
        // unchanged body skips the paywall too.
        if (current == text || (current.isBlank() && text.isBlank())) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return session.edit { model -> model.setMarkupNote(markupId, text) }
    }

    // ---- Area highlights --------------------------------------------------

    /**
     * Create an area/image highlight from two drag corners; a drag
     * narrower or shorter than two points is dropped.
     */
    fun createAreaHighlight(pageIndex: Int, a: Offset, b: Offset, image: Boolean = false): Job? {
        tool = Tool.SELECT
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val left = min(a.x, b.x)
        val right = max(a.x, b.x)
        val bottom = min(a.y, b.y)
        val top = max(a.y, b.y)
        // Both extents are measured after ordering the corners, so a drag in any direction gives
        // non-negative width and height; a 1.5-point sliver is dropped, a 2-point one is kept.
        if (right - left < 2f || top - bottom < 2f) return null
        val page = pageSizes.getOrNull(pageIndex)?.let {
            // The page box is built with top at the page height and bottom at zero, the same
            // bottom-up orientation as the drag rect; an unknown page index passes null.
            RectF(0f, it.height.toFloat(), it.width.toFloat(), 0f)
        }
        val rect = AreaHighlightEdit.areaRect(RectF(left, top, right, bottom), page)
        val color = PALETTE[paletteIndex]
        return createSelected { model ->
            if (image) model.addAreaImageHighlight(rect, pageIndex, color.first, color.second, color.third)
            else model.addAreaHighlight(rect, pageIndex, color.first, color.second, color.third)
        }
    }

    private fun createSelected(add: suspend (AnnotationDocModel) -> Unit) =
        session.edit { model ->
            val before = model.highlights.map { it.id }.toSet()
            add(model)
            // Select the annotation the edit added.
            selectedAnnotationId = model.highlights.firstOrNull { it.id !in before }?.id
        }

    fun editAreaGeometry(id: String, rect: RectF): Job? {
        val row = annotations.highlights.firstOrNull { it.id == id } ?: return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return session.edit { model -> model.updateAreaGeometry(id, rect, row.pageIndex) }
    }

    // ---- Free text -------------------------------------------------------

    var freeTextDraft: FreeTextDraft? by mutableStateOf(null)
        private set

    fun placeFreeTextAt(pageIndex: Int, point: Offset) {
        // Only the text tool places a draft; the tool reverts to select even when the paywall then
        // refuses.
        if (tool != Tool.TEXT) return
        tool = Tool.SELECT
        // The paywall gate runs before a draft can exist.
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
        val x = point.x
        val y = point.y
        freeTextDraft = FreeTextDraft(pageIndex, x, y)
    }

    fun cancelFreeText() {
        freeTextDraft = null
    }

    /**
     * Create the free-text annotation the draft describes; a blank text
     * or a missing draft discards it.
     */
    fun confirmFreeText(text: String): Job? {
        val draft = freeTextDraft ?: return null
        // The draft is cleared before any check, so a blank text or a paywall refusal still
        // discards it and a second confirm returns null.
        freeTextDraft = null
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val position = AnnotationPosition(
            x = draft.x, y = draft.y, x2 = draft.x, y2 = draft.y, page = draft.pageIndex + 1,
        )
        val color = PALETTE[paletteIndex]
        return createSelected {
            it.addFreeText(position, trimmed, draft.pageIndex, color.first, color.second, color.third)
        }
    }

    fun editFreeText(id: String) {
        if (kindOf(id) != "text") return
        tool = Tool.SELECT
        showNote(id)
        beginEditNote(id)
        // Editing may not have started (beginEditNote can decline), so the note card opened above
        // is closed again rather than left open without an edit.
        if (noteEdit?.first != id) closeNote(id)
    }

    fun moveFreeText(id: String, dx: Float, dy: Float): Job? {
        val row = annotations.highlights.firstOrNull { it.id == id && it.kind == "text" } ?: return null
        val rect = row.pageRects.firstOrNull() ?: return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val position = AnnotationPosition.fromPageRect(
            AnnotationGeometry.moved(rect, dx, dy), row.pageIndex,
        )
        return session.edit { model -> model.moveFreeText(id, position) }
    }

    fun rotateSelectedFreeText(delta: Double): Job? {
        val row = selectedFreeText ?: return null
        // A row without a rotation counts as 0 degrees, so the first rotation by 15 gives 15.
        return setFreeTextRotation(row.id, (row.rotation ?: 0.0) + delta)
    }

    fun resetSelectedFreeTextRotation(): Job? {
        val row = selectedFreeText ?: return null
        return setFreeTextRotation(row.id, 0.0)
    }

    private fun setFreeTextRotation(id: String, degrees: Double): Job? {
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return session.edit { it.setFreeTextRotation(id, degrees) }
    }

    // ---- Undo / redo ------------------------------------------------------

    val canUndo: Boolean get() = session.canUndo

    val canRedo: Boolean get() = session.canRedo

    fun undo(): Job? {
        if (!session.canUndo) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        // Selection is cleared before undo so it cannot point at an annotation the undo removes.
        clearSelection()
        return session.undo()
    }

    fun redo(): Job? {
        if (!session.canRedo) return null
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        clearSelection()
        return session.redo()
    }

    // ---- History (paid) ---------------------------------------------------

    /** The document's change history. */
    val history: List<AnnotationDocModel.HistoryRow> get() = session.annotations.history

    /** Restore the document to a history entry, behind the history-restore paywall. */
    fun restoreFromHistory(entryId: String): Job? {
        // Restoring has its own paywall gate, separate from the annotate gate, and usage is
        // recorded only after it passes.
        if (!Paywall.require(PaywallGate.HISTORY_RESTORE, freeSurface = freeSurface)) return null
        Analytics.featureUsed(Analytics.Feature.HISTORY_RESTORE, surface = Analytics.Surface.PDF)
        return session.edit { it.restoreFromHistory(entryId) }
    }

    // ---- Sync conflict ------------------------------------------------------

    var conflictProblem: Boolean by mutableStateOf(false)
        private set

    /** [keepLocal] true keeps the local version, false takes the remote one. */
    fun resolveConflict(id: String, keepLocal: Boolean): Job? {
        if (!Paywall.require(PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        HintCenter.featureUsed(HintId.SYNC_CONFLICT)
        // The flag is cleared up front and set again only if this resolution fails, so an earlier
        // failure does not linger.
        conflictProblem = false
        return scope.launch {
            val ok = session.resolveConflict(id, keepLocal)
            if (!ok) {
                conflictProblem = true
            } else if (selectedAnnotationId == id) {
                selectedAnnotationId = null
            }
        }
    }

    fun dismissConflictProblem() {
        conflictProblem = false
    }

    // ---- Bookmarks ------------------------------------------------------------

    val bookmarks: Set<Int> get() = session.bookmarks

    /** Toggle the bookmark on [pageIndex] (defaulting to the current page). */
    fun toggleBookmark(pageIndex: Int = currentPage): Job? {
        // With no pages there is nothing to bookmark; otherwise an out-of-range index is clamped,
        // e.g. 12 in a 10-page document becomes 9.
        if (pageCount == 0) return null
        val index = pageIndex.coerceIn(0, pageCount - 1)
        // The bookmark-added event is sent only when the toggle adds a bookmark, not when it
        // removes one.
        if (index !in bookmarks) {
            Analytics.featureUsed(Analytics.Feature.BOOKMARK_ADDED, surface = Analytics.Surface.PDF)
        }
        return session.toggleBookmark(index)
    }

    // ---- Outline ------------------------------------------------------------

    var outline: List<OutlineRow>? by mutableStateOf(null)
        private set

}
