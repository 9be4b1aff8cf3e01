package com.bradania.desktop.library

import android.util.Log
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import java.util.concurrent.CancellationException

/**
 * The record is on the account. Save what the user corrected, keep the local
 * copy, open it.
 */
internal suspend fun LibraryAdd.registerCreated(
    edits: LibraryAdd.Edits,
    confirming: LibraryAdd.State.Confirming,
    created: MendeleyClient.RemoteDocument,
) {
    val document = try {
        // Only calls the server when the user changed something.
        if (edits.changes(confirming.upload)) {
            backend.update(
                created.id,
                edits.title,
                edits.authorsToSend(confirming.upload),
                edits.year,
            )
        } else {
            created
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; only real failures keep the user
        // on the confirmation.
        throw error
    } catch (error: Exception) {
        // Stay on the confirmation, edits included, and show the failure.
        Log.w("BradaniaAdd", "details not saved: ${error::class.simpleName}")
        setState(confirming.copy(fulfilled = false, failureMessage = LibraryAdd.classify(error)))
        return
    }

    if (pending.pendingId == created.id) {
        pending.pendingId = null
    }
    // Taken and cleared at once, so the bytes are dropped here even if keeping the local copy
    // fails.
    val pdf = confirmingPdf.also { confirmingPdf = null }
    Analytics.pdfAddSucceeded(
        "document",
        "server",
        uploadMillis / 1000.0,
        pdf?.size?.toLong() ?: 0L,
        "active",
        currentVia,
        edits.edited(created, confirming.suggestedTitle),
    )
    // Best effort: a failure is only logged.
    if (pdf != null) {
        try {
            backend.keepLocalCopy(document, pdf)
        } catch (error: CancellationException) {
            // Rethrown so cancelling still ends the coroutine instead of being logged as a lost
            // copy.
            throw error
        } catch (error: Exception) {
            Log.w("BradaniaAdd", "local copy not kept: ${error::class.simpleName}")
        }
    }
    // The record exists on the account by now, so it is added to the library whether or not the
    // local copy was kept.
    library.adoptCreated(listOf(document))
    setState(LibraryAdd.State.Idle)
    next()
    open(document)
}
