package com.bradania.zotero.billing

import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.ui.singletonStateOf

/**
 * Whether this install may offer the Student upgrade, derived from the
 * account's Student purchases.
 */
internal class StudentUpgradeEligibility(
    private val purchases: () -> List<EntitlementServer.StudentPurchase>,
    private val prefs: () -> SharedPreferences? = { null },
    private val reads: () -> Boolean = { BradaniaEdition.current.readsStudentHandoff },
) {
    /** Why the user is eligible — `null` means no offer. */
    enum class Source(val wire: String) { DEVICE("device"), ACCOUNT("account"), DEBUG("debug") }

    /** Observable: reads made inside a Compose lambda track it, so the UI
     *  recomposes when [refresh] changes [source]. */
    var source: Source? by singletonStateOf<Source?>(null)
        private set

    /** Account ids reported as not eligible during this process. */
    private val refused = HashSet<String>()

    /** Process-lifetime mirror of the pending flag (see [claimPending]). */
    @Volatile
    private var pendingInMemory = false

    /** Recompute eligibility from the account purchases. [source] is only
     *  written when the value changes; when [reads] is false, eligibility
     *  is cleared. */
    fun refresh() {
        // When handoff reads are off, eligibility is cleared before purchases are fetched, so the
        // purchases supplier is never called in that case.
        if (!reads()) {
            if (source != null) source = null
            return
        }
        val next = decide(
            accountPurchases = purchases(),
            refused = refused.isNotEmpty(),
        )
        // Assigning only on change keeps an equal result from writing the observable state, so
        // Compose readers are not invalidated by a refresh that decided the same thing.
        if (next != source) source = next
    }

    /** Records that this account is not eligible and re-evaluates. */
    fun noteNotEligible(accountId: String) {
        // A refusal for any account suppresses eligibility for the whole process, because decide
        // receives only whether the set is non-empty, not which id was refused.
        refused.add(accountId)
        refresh()
    }

    fun wasRefused(accountId: String): Boolean = accountId in refused

    /** Marks an upgrade checkout as opened, in memory and in preferences. */
    fun noteCheckoutOpened() {
        pendingInMemory = true
        prefs()?.edit()?.putBoolean(PENDING_KEY, true)?.apply()
    }

    /** Was an upgrade checkout opened since the last claim? True once per
     *  opening: reading the flag consumes it. */
    fun claimPending(): Boolean {
        // The in-memory flag covers a null preferences supplier or an asynchronous apply not yet
        // persisted; either source being set counts as pending.
        val pending = pendingInMemory || (prefs()?.getBoolean(PENDING_KEY, false) == true)
        if (!pending) return false
        // Both copies are cleared so the next claim returns false until another checkout is
        // opened.
        pendingInMemory = false
        prefs()?.edit()?.remove(PENDING_KEY)?.apply()
        return true
    }

    companion object {
        /** Preferences key for the pending-checkout flag. */
        const val PENDING_KEY: String = "bradania.upgrade.checkoutPending"

        /** The pure decision. */
        fun decide(
            accountPurchases: List<EntitlementServer.StudentPurchase>,
            refused: Boolean = false,
        ): Source? {
            // Refusal wins over any purchase, so even an unrevoked purchase gives null here.
            if (refused) return null
            // One purchase that is not revoked is enough; an empty list or an all-revoked list
            // yields no offer.
            if (accountPurchases.any { !it.revoked }) return Source.ACCOUNT
            return null
        }

        /** The upgrade row shows for an eligible web purchase, unless the
         *  user already holds a purchased entitlement. */
        fun showsUpgradeRow(
            webPurchase: Boolean,
            isEligible: Boolean,
            state: Entitlements.State,
        ): Boolean =
            webPurchase && isEligible && state != Entitlements.State.Purchased

        /** Offers email sign-in for the upgrade to a web-purchase user who has
         *  seen the handoff, is not eligible, has no email account, sees no
         *  other email line and holds no purchased entitlement. */
        fun offersEmailSignInForUpgrade(
            webPurchase: Boolean,
            hasSeenHandoff: Boolean,
            isEligible: Boolean,
            hasEmailAccount: Boolean,
            offersOtherEmailLine: Boolean,
            state: Entitlements.State,
        ): Boolean =
            webPurchase && hasSeenHandoff && !isEligible && !hasEmailAccount &&
                !offersOtherEmailLine && state != Entitlements.State.Purchased
    }
}
