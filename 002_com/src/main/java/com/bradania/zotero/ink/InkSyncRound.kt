package com.bradania.zotero.ink

import android.content.Context
import com.bradania.zotero.annotations.ZoteroSortIndex
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.util.concurrent.CancellationException

/**
 * One ink sync round for one PDF: the stroke item leg first, then the sidecar leg
 * on the doc that leg produced.
 */
object InkSyncRound {

    /**
     * [local] in, strokes resolved, sidecar then reconciled against the result. The
     * returned outcome's doc is what the caller saves — except when the sidecar leg
     * fails after the item leg changed the doc, where it rides out on
     * [InkSidecarRoundFailed] instead, together with the uncommitted item table.
     */
    suspend fun run(
        client: ZoteroClient,
        appContext: Context,
        accountId: String,
        context: ZoteroSyncContext,
        local: ByteArray,
        readingShare: InkSyncEngine.ReadingStateShare?,
        bypassErasureBreaker: Boolean = false,
        // Whether to run the stroke item leg for this PDF.
        syncItems: Boolean = true,
        // Page heights for the same load, handed to the item leg.
        pageHeights: ZoteroSortIndex.PageHeights = ZoteroSortIndex.PageHeights.NONE
    ): InkSyncEngine.Outcome {
        val state = InkSyncStateStore(appContext, accountId)
        var doc = local
        var itemTable: InkItemTable? = null
        var itemsUnsentCause: Throwable? = null
        val itemDetail = if (syncItems) {
            // A failure here doesn't abort the round: the error becomes the note and
            // the sidecar leg still runs.
            try {
                val items = ZoteroInkItemSync(
                    client = client,
                    attachmentKey = context.attachmentKey,
                    groupId = context.groupId,
                    stateStore = state,
                    pageHeights = pageHeights
                )
                val result = items.sync(doc)
                doc = result.doc
                // Committing the table only when the doc is unchanged keeps table and saved doc in
                // step: a changed doc is committed by whoever saves it.
                if (!doc.contentEquals(local)) {
                    // The doc changed: hold the table back and hand it on with the
                    // outcome instead of committing it here.
                    itemTable = result.table
                } else {
                    result.table.commit()
                }
                DiagnosticLog.record("ink-items", "${context.attachmentKey} ${result.report.debugLine}")
                // A partial failure inside the item leg is kept as the unsent cause even though
                // the leg returned normally.
                itemsUnsentCause = result.report.firstError
                result.report.debugLine
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DiagnosticLog.recordFailure("ink-items", "sync failed", e.javaClass.simpleName)
                // The whole item leg failing counts as unsent, so noteStanding can weigh how it
                // fails.
                itemsUnsentCause = e
                "ink items ✗ ${e.message?.take(40) ?: e.javaClass.simpleName}"
            }
        } else {
            null
        }

        if (!AppPrefs.inkSyncEnabled) {
            DiagnosticLog.record("ink-sidecar", "skip: setting off")
            // The item leg's doc and held table still go out, so its work is not lost when the
            // sidecar is off.
            return InkSyncEngine.Outcome(
                doc = doc,
                pushed = false,
                message = listOfNotNull(itemDetail, "sidecar off").joinToString(" · "),
                itemTable = itemTable,
                itemsUnsent = itemsUnsentCause
            ).also {
                // The sidecar leg is skipped, so the round's standing is recorded here.
                noteStanding(state, context.attachmentKey, local, it, syncItems)
            }
        }

        // A parent key equal to the attachment key, or blank, is treated as no parent.
        val child = context.itemKey?.takeIf { it.isNotBlank() && it != context.attachmentKey }
        DiagnosticLog.record(
            "ink-sidecar",
            "start ${context.attachmentKey} parent=${if (child != null) "child" else "none"} " +
                "group=${context.groupId ?: "user"}"
        )
        // The sidecar leg works on the doc the item leg returned, so both legs see the same
        // strokes.
        val sidecar = try {
            InkSyncEngine(
                transport = ZoteroInkTransport(
                    client = client,
                    attachmentKey = context.attachmentKey,
                    parentItemKey = child,
                    groupId = context.groupId,
                    state = state
                ),
                documentId = context.attachmentKey,
                stateStore = state,
                readingState = readingShare
            ).sync(
                InkSyncEngine.Input(doc, bypassErasureBreaker = bypassErasureBreaker)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagnosticLog.recordFailure("ink-sidecar", "sync failed", e.javaClass.simpleName)
            // The round may have stopped partway, so it is recorded as broken.
            state.noteBrokenRound(context.attachmentKey, local)
            // If the item leg already rewrote the doc, the changed doc and its uncommitted table
            // must reach the caller; a plain rethrow would lose both.
            if (doc.contentEquals(local)) throw e else throw InkSidecarRoundFailed(doc, e, itemTable)
        }
        when {
            sidecar.readOnly ->
                DiagnosticLog.recordFailure("ink-sidecar", "push refused: read-only", context.attachmentKey)
            else ->
                DiagnosticLog.record("ink-sidecar", "done pushed=${sidecar.pushed} ${sidecar.message}")
        }
        // The sidecar's own table and unsent fields are replaced by the item leg's, which the
        // sidecar leg never sees.
        return sidecar.copy(
            // Item leg note first, then the sidecar's.
            message = listOfNotNull(itemDetail, sidecar.message).joinToString(" · "),
            itemTable = itemTable,
            itemsUnsent = itemsUnsentCause
        ).also { noteStanding(state, context.attachmentKey, local, it, syncItems) }
    }

    /**
     * Records the round in the state store: as broken when the item leg failed in a way
     * that clears on its own and the sidecar leg held nothing back, as a normal round
     * otherwise.
     */
    private fun noteStanding(
        state: InkSyncStateStore,
        attachmentKey: String,
        local: ByteArray,
        outcome: InkSyncEngine.Outcome,
        ranItems: Boolean
    ) {
        // No item-leg failure, or no item leg at all, leaves this false.
        val clearOnItsOwn = outcome.itemsUnsent?.let { SyncFailureKind.of(it).clearsOnItsOwn } ?: false
        val sidecarHeld = outcome.readOnly || outcome.erasureHold != null || outcome.remoteDeleted ||
            outcome.heldForNewerSchema
        // A failure that clears on its own is retried as a broken round, unless the sidecar leg
        // held back for its own reason, which a normal round records.
        if (clearOnItsOwn && !sidecarHeld) state.noteBrokenRound(attachmentKey, local)
        else state.noteRound(attachmentKey, local, outcome.doc, outcome.leftUnsent, ranItems)
    }
}
