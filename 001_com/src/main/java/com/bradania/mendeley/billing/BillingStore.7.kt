package com.bradania.mendeley.billing

import androidx.compose.runtime.mutableStateOf
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics

object BillingStore {

    private val restoreOutcomeState = mutableStateOf<RestoreOutcome?>(null)
    var restoreOutcome: RestoreOutcome?
        get() = restoreOutcomeState.value
        private set(value) { restoreOutcomeState.value = value }

    private val shareOutcomeState = mutableStateOf<ShareOutcome?>(null)
    var shareOutcome: ShareOutcome?
        get() = shareOutcomeState.value
        private set(value) { shareOutcomeState.value = value }

    enum class Busy { STARTING_TRIAL, OPENING_CHECKOUT, AWAITING_PURCHASE, RESTORING, SHARING }
    enum class RestoreOutcome { RESTORED, NOTHING_TO_RESTORE, NEEDS_SIGN_IN, OFFLINE }
    enum class ShareOutcome { SHARED, LIMIT_REACHED, ALREADY_OWNED, NOT_SHAREABLE, NEEDS_SIGN_IN, OFFLINE }

    /** A paid seat's share allowance, and the accounts it could go to. */
    class ShareOffer(val sourceId: String, val used: Int, val limit: Int, val targets: List<String>) {
        /**
         * Clamped so an over-used seat reads as zero left; used 7 of limit 5 gives 0, not -2.
         */
        val remaining get() = (limit - used).coerceAtLeast(0)
    }

    /** Clears the busy state when it is only waiting on a purchase. */
    fun cancelWaiting() {
        // Other busy states are left alone, so this cannot cancel a running restore or share.
        if (busy == Busy.AWAITING_PURCHASE) busy = null
    }

    /** Re-checks the signed-in accounts for purchases, discarding the outcome. */
    suspend fun restore() { restoreWithOutcome() }

    suspend fun restoreWithOutcome(): RestoreOutcome {
        // Earlier results are cleared first so the UI shows no stale outcome while the restore
        // runs.
        problem = null
        restoreOutcome = null
        busy = Busy.RESTORING
        val outcome = try {
            when {
                signedInAccounts().isEmpty() -> RestoreOutcome.NEEDS_SIGN_IN
                // A zero result from the forced sync is read as offline, and it is checked before
                // entitlements so a stale Purchased state is not reported as restored.
                syncAccounts(force = true) == 0 -> RestoreOutcome.OFFLINE
                entitlements.state == Entitlements.State.Purchased -> RestoreOutcome.RESTORED
                else -> RestoreOutcome.NOTHING_TO_RESTORE
            }
        } finally {
            // Cleared in finally so a throwing sync does not leave the store stuck in RESTORING;
            // the exception then skips the outcome and analytics.
            busy = null
        }
        restoreOutcome = outcome
        Analytics.purchaseRestored(
            when (outcome) {
                RestoreOutcome.RESTORED -> Analytics.RestoreOutcome.RESTORED
                RestoreOutcome.NOTHING_TO_RESTORE -> Analytics.RestoreOutcome.NOTHING
                // Both failure cases map to one analytics value, so they cannot be told apart
                // there.
                RestoreOutcome.NEEDS_SIGN_IN, RestoreOutcome.OFFLINE -> Analytics.RestoreOutcome.FAILED
            },
        )
        return outcome
    }

    /**
     * The seat an owner could pass on, and the accounts it could go to. Null when no signed-in
     * account owns a Paddle seat with known shares, or when no signed-in account without Pro is
     * left to receive it.
     */
    internal fun shareOffer(
        accounts: List<String>,
        activeId: String?,
        signedIn: (String) -> Boolean,
        entry: (String) -> EntitlementServerCache.Entry?,
        shares: Map<String, DesktopEntitlementClient.Share>,
    ): ShareOffer? {
        // Sorting on a Boolean key puts the active account first while keeping the rest in order,
        // so the active account's seat wins as source and it heads the target list.
        val ordered = accounts.sortedByDescending { it == activeId }
        val sourceId = ordered.firstOrNull { id ->
            signedIn(id) && shares[id] != null && entry(id)?.let { it.proOwned && it.proSource == "paddle" } == true
        } ?: return null
        // Accounts whose cached entry is missing count as lacking Pro and stay targets; only an
        // entry with proOwned true excludes them.
        val targets = ordered.filter { it != sourceId && signedIn(it) && entry(it)?.proOwned != true }
        if (targets.isEmpty()) return null
        // The firstOrNull above required a share for sourceId, so getValue cannot throw here.
        val share = shares.getValue(sourceId)
        return ShareOffer(sourceId, share.used, share.limit, targets)
    }

    fun shareOffer(): ShareOffer? {
        val emailAccount = BradaniaAccount.userId
        return shareOffer(
            accounts = identities(),
            activeId = AccountStore.activeId,
            signedIn = ::holdsKey,
            entry = EntitlementServerCache.shared::entry,
            shares = shares,
        )
            ?.let { offer ->
                // The Bradania account itself is never offered as a target.
                val targets = offer.targets.filterNot { it == emailAccount }
                if (targets.isEmpty()) null else ShareOffer(offer.sourceId, offer.used, offer.limit, targets)
            }
    }

    /** The Bradania account itself, or an account we hold tokens for. */
    fun holdsKey(accountId: String): Boolean =
        accountId == BradaniaAccount.userId || AccountStore.tokens(accountId) != null

    /** Syncs the signed-in Paddle Pro accounts whose shares are not loaded yet. */
    suspend fun loadShares() {
        val cache = EntitlementServerCache.shared
        val candidates = signedInAccounts().filter { id ->
            shares[id] == null &&
                cache.entry(id)?.let { it.proOwned && it.proSource == "paddle" } == true
        }
        // Skipped when nothing is missing, so a repeat call does no network work.
        if (candidates.isNotEmpty()) syncAccounts(candidates)
    }
}
