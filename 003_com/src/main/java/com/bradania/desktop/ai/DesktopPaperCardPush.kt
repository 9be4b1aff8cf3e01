package com.bradania.desktop.ai

import android.util.Log

import com.bradania.desktop.observability.CrashReporting
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.PaperSessions
import com.bradania.mendeley.ai.PaperCardPushQueue
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.ink.InkSidecarStore
import com.bradania.mendeley.ink.InkSyncEngine
import com.bradania.mendeley.ink.InkSyncStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The desktop card push: the [PaperCardSidecar.Push] round that syncs a
 * paper's sidecar after a card keep, driven by [InkSyncEngine] on the
 * paper's [InkSidecarStore].
 *
 *  * No account or no signed-in client means no round; the card stays local.
 *  * A paper open in the reader owns the write: the sync is run through the
 *    live session instead of writing the sidecar here.
 *  * Every round is reported under the ink sync scope; failures are logged,
 *    recorded, and sent as crash reports only when the reason warrants one.
 *
 * Gated like ink sync: runs only with ink sync enabled and an unlocked
 * entitlement.
 */
class DesktopPaperCardPush(
    private val round: suspend (PaperCardSidecar.Target, ByteArray) -> InkSyncEngine.Outcome? =
        ::mendeleyRound,
    private val allowed: () -> Boolean = {
        AppPrefs.inkSyncEnabled && BillingStore.entitlements.isUnlocked()
    },
) {
    // Returns without writing when ink sync is off or the entitlement is locked; the card stays
    // only in the local file.
    suspend fun run(target: PaperCardSidecar.Target) {
        if (!allowed()) return
        // An open paper's reader owns the sidecar; let its session sync
        // carry the cards instead of writing behind it.
        PaperSessions.sessionFor(target.pdf)?.let { session ->
            session.sync(true)
            return
        }
        // The sidecar is loaded before the round so the engine merges against what is on disk now.
        val store = InkSidecarStore(target.pdf)
        val doc = store.load()
        val outcome = try {
            round(target, doc)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Every other exception ends the round without saving; the classified reason decides
            // only whether a crash report is also sent.
            val reason = Analytics.classify(cause)
            Log.w(TAG, "card push: ${cause::class.simpleName}")
            Analytics.syncFailed(cause, Analytics.SyncScope.INK, Analytics.SyncTrigger.EDIT)
            if (reason.warrantsCrashReport) {
                CrashReporting.capture(cause, mapOf("area" to "ink_sync"))
            }
            return
        }
        // Null means no active account or no signed-in client, so nothing was synced and nothing
        // is reported.
        if (outcome == null) return
        Analytics.syncSucceeded(Analytics.SyncScope.INK, Analytics.SyncTrigger.EDIT)
        // The paper may have opened while Mendeley answered; its session syncs instead.
        PaperSessions.sessionFor(target.pdf)?.let { session ->
            session.sync(true)
            return
        }
        // While an erasure hold is set the merged document is not written, leaving the local
        // sidecar as it was.
        if (outcome.erasureHold == null) store.save(outcome.doc)
    }

    companion object {
        private const val TAG = "BradaniaCards"

        /** The Mendeley sync round for the active account; null when none is signed in. */
        private suspend fun mendeleyRound(target: PaperCardSidecar.Target, doc: ByteArray?): InkSyncEngine.Outcome? {
            // Without an active account there is no round; the caller treats null as nothing to
            // do.
            val account = AccountStore.activeId ?: return null
            val client = MendeleyClient(DesktopPlatform.context, account)
            if (!client.isSignedIn) return null
            // Sync state is kept per profile, so two accounts on one machine do not share the
            // last-synced record.
            return InkSyncEngine(
                client = client,
                documentId = target.documentId,
                stateStore = InkSyncStateStore(DesktopPlatform.context, client.profileId),
            ).sync(InkSyncEngine.Input(local = doc ?: return null))
        }

        /** The one push queue ([PaperCardSidecar] wiring). */
        val queue: PaperCardSidecar.Push by lazy {
            // One instance serves every queued push, so the queue alone orders runs.
            val push = DesktopPaperCardPush()
            PaperCardPushQueue(
                scope = CoroutineScope(
                    SupervisorJob() + Dispatchers.IO + CoroutineName("bradania-card-push"),
                ),
                round = push::run,
            )
        }
    }
}
