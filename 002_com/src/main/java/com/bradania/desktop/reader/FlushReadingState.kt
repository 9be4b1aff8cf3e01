package com.bradania.desktop.reader

import android.util.Log

import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkSidecarRoundFailed
import com.bradania.zotero.ink.InkSyncEngine

import java.util.concurrent.CancellationException

/**
 * Pushes the position row when [leaving] is set and runs the reading-ink sync
 * engine over [bytes] ([PaperSession.flushReadingState]).
 *
 * A failed engine round hands its doc and item-table back via
 * [InkSidecarRoundFailed]; those are still adopted before the session is
 * re-dirtied. Cancellation is re-thrown untouched.
 *
 * Any other failure re-dirties the session: [wasPositionDirty] restores the
 * position flag as it was before the flush, ink is marked dirty again, and
 * [carried] is folded into the ink-edited flag.
 */
internal class FlushReadingState(
    private val session: PaperSession,
    private val leaving: Int?,
    private val backend: PaperSyncBackend,
    private val bytes: ByteArray?,
    private val owesInk: Boolean,
    private val wasPositionDirty: Boolean,
    private val carried: Boolean,
) {
    suspend operator fun invoke() {
        leaving?.let { session.pushPosition(backend, it) }
        // With no bytes there is no ink round to run, though a position push for leaving has
        // already happened.
        val doc = bytes ?: return
        try {
            val out = backend.syncInk(InkSyncEngine.Input(doc), session.readingShare(), owesInk)
            // Under an erasure hold there is nothing to adopt.
            if (out == null || out.erasureHold != null) return
            session.adoptInkOutcome(doc, out.doc, out.itemTable, InkDeviceRecord.Round(out.remote))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: InkSidecarRoundFailed) {
            // The failed round's doc and item-table are still adopted so partial progress
            // survives, without a remote round record.
            session.adoptInkOutcome(doc, failure.doc, failure.itemTable)
            // Restoring the pre-flush flag keeps a position that was clean before from being
            // pushed again needlessly.
            session.positionDirty = wasPositionDirty
            session.inkDirty = true
            // Or-ing keeps an edit flag already set since the flush began; carried only ever turns
            // it on.
            session.inkEdited = session.inkEdited || carried
        } catch (failure: Exception) {
            session.positionDirty = wasPositionDirty
            session.inkDirty = true
            session.inkEdited = session.inkEdited || carried
            // Only the exception class name is logged, not its message.
            Log.w("BradaniaPaper", "reading state flush: ${failure::class.simpleName}")
        }
    }
}
