package com.bradania.desktop.ai

import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.desktop.observability.CrashReporting
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.PaperSessions
import com.bradania.zotero.ai.PaperCardPushQueue
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.ink.InkItemTable
import com.bradania.zotero.ink.InkSidecarRoundFailed
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.ink.InkSyncRound
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.syncContext
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * JVM wiring for [PaperCardPushQueue]: converges the targeted paper's ink
 * sidecar with Zotero.
 *
 * A paper the user has open is synced by its own session; otherwise the cold
 * sidecar is converged headless via [InkSyncRound]. The round and the gate are
 * injected ([round]/[allowed]) so the wiring is testable without a live Zotero
 * account.
 */
@StabilityInferred(parameters = 0)
class DesktopPaperCardPush(
    private val round: suspend (PaperCardSidecar.Target, ByteArray) -> InkSyncEngine.Outcome? =
        ::zoteroRound,
    private val allowed: () -> Boolean = {
        AppPrefs.inkSyncEnabled && BillingStore.entitlements.isUnlocked
    },
) {
    /**
     * One converge for the paper [target]. A failed round (other than
     * cancellation) is logged and reported; whatever it still converged is
     * adopted into the sidecar.
     */
    suspend fun run(target: PaperCardSidecar.Target) {
        // When ink sync is off or not unlocked, nothing is read or synced.
        if (!allowed()) return
        // Already open: the session syncs its own file.
        val session = PaperSessions.sessionFor(target.pdf)
        if (session != null) { session.sync(true); return }
        val sidecar = InkSidecarStore(target.pdf)
        val before = sidecar.load()
        var items: InkItemTable? = null
        var converged: ByteArray
        try {
            // A null outcome (no account, sign-in or catalog entry) leaves the sidecar untouched
            // and records no analytics.
            val outcome = round(target, before) ?: return
            Analytics.syncSucceeded(Analytics.SyncScope.INK, Analytics.SyncTrigger.EDIT)
            items = outcome.itemTable
            converged = outcome.doc
        } catch (ce: CancellationException) {
            // Cancellation is rethrown before the generic catch so the queue's coroutine stops
            // instead of having it logged and reported as a sync failure.
            throw ce
        } catch (error: Exception) {
            val failure = error as? InkSidecarRoundFailed
            // A wrapped round failure is unwrapped so logging, analytics and crash reporting see
            // the underlying cause.
            val cause = failure?.cause ?: error
            Log.w(TAG, "card push: ${cause::class.simpleName}")
            Analytics.syncFailed(
                cause,
                Analytics.SyncScope.INK,
                Analytics.SyncTrigger.EDIT,
            )
            // Only failures the classifier flags go to crash reporting.
            if (Analytics.warrantsCrashReport(cause)) {
                CrashReporting.capture(
                    cause,
                    mapOf("area" to "ink_sync"),
                )
            }
            // Partial progress from the failed round is kept so it can be adopted below.
            items = failure?.itemTable
            // A failure that carries no partial doc adopts nothing and commits no items.
            converged = failure?.doc ?: return
        }
        // A session may have opened during the suspending round; re-checking here keeps the
        // headless result from overwriting a file that session now owns.
        PaperSessions.sessionFor(target.pdf)?.let { session ->
            // The paper opened while converging: its session syncs instead.
            session.sync(true)
            return
        }
        // Adopt the converged doc into the sidecar when it changed.
        if (!converged.contentEquals(before)) sidecar.commitRound(before, converged)
        // Commit the item table only while no session owns the paper.
        if (PaperSessions.sessionFor(target.pdf) == null) items?.commit()
    }

    companion object {
        private const val TAG = "BradaniaCards"

        /**
         * The process's one card push queue, built lazily on first use.
         */
        val queue: PaperCardSidecar.Push by lazy {
            // Built with the default round and gate; the SupervisorJob keeps one failed push from
            // cancelling the scope for later pushes.
            val push = DesktopPaperCardPush()
            PaperCardPushQueue(
                CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("bradania-card-push")),
                push::run,
            )
        }

        /**
         * The production round for one Zotero-linked paper: resolve the account
         * and catalog entry, then converge the sidecar [doc] headless
         * ([InkSyncRound]). Returns null when there's no signed-in account or no
         * catalog entry.
         */
        private suspend fun zoteroRound(
            target: PaperCardSidecar.Target,
            doc: ByteArray,
        ): InkSyncEngine.Outcome? {
            val accountId = AccountStore.activeId ?: return null
            val client = ZoteroClient(DesktopPlatform.context, accountId)
            // An account id alone is not enough; a signed-out client yields no round.
            if (!client.isSignedIn()) return null
            val catalog = SyncCatalog(DesktopPlatform.context, client.userId)
            // Catalog entries are looked up by the PDF's file stem.
            val entry = catalog.entry(target.pdf.name.removeSuffix(".pdf")) ?: return null
            // The page heights resource is closed once the round returns or throws.
            return PdfPageHeights.of(target.pdf).use { heights ->
                InkSyncRound.run(
                    client, DesktopPlatform.context, client.userId,
                    syncContext(entry, client), doc, readingShare = null, pageHeights = heights,
                )
            }
        }
    }
}
