/*
 * Syncs encoded ink bytes through the backend using the session's reading share, and adopts the
 * resulting document only when no erasure hold is reported.
 */
package com.bradania.desktop.reader

import android.util.Log
import com.bradania.mendeley.ink.InkSyncEngine
import java.util.concurrent.CancellationException

internal class PaperSessionFlushReadingState(
    private val backend: PaperSyncBackend,
    private val bytes: ByteArray,
    private val session: PaperSession,
    private val wasPositionDirty: Boolean,
    private val carried: Boolean
) {
    suspend fun run() {
        try {
            // A null outcome becomes an IllegalStateException via checkNotNull, which the generic
            // catch below treats like any other failed sync.
            val outcome: InkSyncEngine.Outcome = checkNotNull(backend.syncInk(InkSyncEngine.Input(bytes), session.readingShare())) { "ink sync did not run" }
            // With an erasure hold present, the bytes and document are not adopted and the dirty
            // flags are left untouched.
            if (outcome.erasureHold == null) {
                session.adoptInkOutcome(bytes, outcome.doc)
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown first so it is not counted as a failed flush.
            throw ce
        } catch (throwable: Exception) {
            // Put the dirty flags back so the unsent state is kept
            session.positionDirty = wasPositionDirty
            session.inkDirty = true
            // This only ever sets inkEdited, and only when carried is true.
            session.inkEdited = session.inkEdited || carried
            Log.w("BradaniaPaper", "reading state flush: " + throwable::class.simpleName)
        }
    }
}
