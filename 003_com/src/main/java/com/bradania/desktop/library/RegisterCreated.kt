package com.bradania.desktop.library

import android.util.Log

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Registers a newly created document. When the user edited the metadata, the
 * edits are written to the server record first.
 */
internal class RegisterCreated(
    private val edits: LibraryAdd.Edits,
    private val created: MendeleyClient.RemoteDocument,
    private val add: LibraryAdd,
    private val confirming: LibraryAdd.State.Confirming,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The update is skipped unless the edits differ from the created record, and then the
        // server's record is used unchanged.
        val saved = if (!edits.changes(created)) created else {
            try {
                add.backend.update(
                    documentId = created.id,
                    title = edits.title,
                    authors = edits.authors.ifEmpty { created.authorNames }.map(MendeleyClient.Author::written),
                    year = edits.year,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the enclosing scope can stop.
                throw error
            } catch (error: Exception) {
                // Stay on the confirmation and show the error.
                Log.w("BradaniaAdd", "details not saved: ${error::class.simpleName}")
                // The method returns here, leaving the user on the confirmation with the error;
                // the document is not adopted and the queue does not advance.
                add.state = confirming.copy(busy = false, saveFailure = LibraryAdd.classify(error))
                return
            }
        }

        // The server acknowledged the create, so the journal entry is cleared.
        if (add.pending.pendingId == created.id) add.pending.pendingId = null

        // The bytes are cleared before use so the next confirmation starts with none.
        val pdf = add.confirmingPdf
        add.confirmingPdf = null

        Analytics.pdfAddSucceeded(
            "document",
            "server",
            add.uploadMillis / 1_000.0,
            pdf?.size?.toLong() ?: 0L,
            "active",
            add.currentVia,
            edits.edited(created, confirming.suggestedTitle),
        )

        // Only once the server has both the file and its details.
        if (pdf != null) {
            try {
                // Uses the record after the update, so the local copy carries the saved details.
                add.backend.keepLocalCopy(saved, pdf)
            } catch (error: CancellationException) {
                // Cancellation is rethrown here too; other failures are logged and ignored.
                throw error
            } catch (error: Exception) {
                // A missing local copy does not stop the document being filed.
                Log.w("BradaniaAdd", "local copy not kept: ${error::class.simpleName}")
            }
        }
        // The state goes to Idle before the next item starts and the saved document opens.
        add.library.adoptCreated(listOf(saved))
        add.state = LibraryAdd.State.Idle
        add.next()
        add.open(saved)
    }
}
