package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.MarkupNotes
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderState internal constructor(
    private val scope: CoroutineScope,
    val session: PaperSession,
) {

    /** The active annotation tool. */
    enum class Tool { SELECT, STICKY, AREA, PEN, ERASER, MARKER }

    /** Writes the note text of a markup: updates, deletes or creates its sticky note. */
    fun writeMarkupNote(markupId: String, text: String): Job? {
        val write = MarkupNotes.write(markupId, text, annotations.highlights)
        if (write == MarkupNotes.Write.Unchanged) return null
        // The paywall is checked only after the write turns out to be a real change, so an
        // unchanged note never raises the paywall.
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        return when (write) {
            is MarkupNotes.Write.Update -> session.edit { doc -> doc.setNoteText(write.noteId, text) }
            is MarkupNotes.Write.Delete -> {
                // The note is closed before the edit that deletes it, so an open editor never
                // points at a note that is gone.
                closeNote(write.noteId)
                session.edit { doc -> doc.deleteNote(write.noteId) }
            }
            is MarkupNotes.Write.Create -> addStickyNote(write.pageIndex, write.at.x, write.at.y, text)
            // Unreachable after the early return above; listed because the when must cover every
            // Write case.
            MarkupNotes.Write.Unchanged -> null
        }
    }

    /** Adds an area highlight spanning the two corner points [a] and [b] on the page. */
    fun createAreaHighlight(pageIndex: Int, a: Offset, b: Offset): Job? {
        // The tool goes back to SELECT even when the paywall or the size check rejects the area.
        tool = Tool.SELECT
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        val left = min(a.x, b.x)
        val right = max(a.x, b.x)
        val bottom = min(a.y, b.y)
        val top = max(a.y, b.y)
        // Areas narrower or lower than 2 units are ignored.
        if (right - left < 2f || top - bottom < 2f) return null
        // RectF takes (left, top, right, bottom), so the larger y goes second; with a=(10,40) and
        // b=(30,5) the rect is RectF(10, 40, 30, 5).
        val rect = RectF(left, top, right, bottom)
        val color = PALETTE[paletteIndex]
        return session.edit { doc -> doc.addAreaHighlight(pageIndex, rect, color) }
    }

    val canUndo: Boolean get() = session.canUndo

    val canRedo: Boolean get() = session.canRedo

    /** Undo/redo the last session edit; clears the selection first. */
    fun undo(): Job? {
        // Undo and redo are also paywalled, and the selection is cleared only when the step will
        // actually run.
        if (!session.canUndo || !Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        clearSelection()
        return session.undo()
    }
    fun redo(): Job? {
        if (!session.canRedo || !Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        clearSelection()
        return session.redo()
    }
    /** Version history rows of the session's annotations. */
    fun getHistory(): List<AnnotationDocModel.HistoryRow> = session.annotations.history
    /** Restores an earlier history entry as a session edit. */
    fun restoreFromHistory(entryId: String): Job? {
        // Restore has its own paywall gate, separate from ANNOTATE.
        if (!Paywall.require(Analytics.PaywallGate.HISTORY_RESTORE, freeSurface = freeSurface)) {
            return null
        }
        Analytics.featureUsed(Analytics.Feature.HISTORY_RESTORE, surface = Analytics.Surface.PDF)
        return session.edit { doc -> doc.restoreFromHistory(entryId) }
    }
    /** Set when resolving a sync conflict failed; cleared by [dismissConflictProblem] or a new resolve. */
    var conflictProblem: Boolean by mutableStateOf(false)
        private set
    /** Resolves a sync conflict, keeping the local or the remote side. */
    fun resolveConflict(id: String, keepLocal: Boolean): Job? {
        if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return null
        HintCenter.featureUsed(HintId.SYNC_CONFLICT)
        // Any earlier failure is cleared up front so a new attempt starts without the old problem
        // showing.
        conflictProblem = false
        // Resolving runs in the scope; the returned Job lets callers wait for it, and the flag is
        // set only once the result is in.
        return scope.launch {
            val resolved = session.resolveConflict(id, keepLocal)
            when {
                !resolved -> conflictProblem = true
                // A resolved conflict drops the selection if it was on that annotation, so the
                // selection never holds the resolved id.
                selectedAnnotationId == id -> selectedAnnotationId = null
            }
        }
    }
    fun dismissConflictProblem() {
        conflictProblem = false
    }
    /** The 0-based pages bookmarked in the session. */
    val bookmarks: Set<Int> get() = session.bookmarks
    /** Toggles a bookmark; [pageIndex] defaults to the current page and is clamped to the document. */
    fun toggleBookmark(pageIndex: Int = currentPage): Job? {
        // With no pages there is nothing to clamp to, since coerceIn(0, -1) would throw.
        if (pageCount == 0) return null
        val target = pageIndex.coerceIn(0, pageCount - 1)
        // Only adding a bookmark is counted; removing one is not reported.
        if (target !in bookmarks) {
            Analytics.featureUsed(Analytics.Feature.BOOKMARK_ADDED, surface = Analytics.Surface.PDF)
        }
        return session.toggleBookmark(target)
    }
    /** The outline rows for the sidebar, or null when there are none. */
    var outline: List<OutlineRow>? by mutableStateOf(null)
        private set
    /** Whether the outline is an estimate. */
    var outlineEstimated: Boolean by mutableStateOf(false)
        private set
}
