package com.bradania.mendeley.billing

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.mendeley.family.FamilyAnswer
import com.bradania.family.FamilyEdition
import com.bradania.mendeley.family.FamilyPrice
import com.bradania.zotero.ui.singletonStateOf

/**
 * Whether this account may see the student price.
 *
 * Derives [source] and [wording] from the account's student purchases, the most recent
 * family-endpoint answer and the accounts that were refused. Both are backed by compose state,
 * so composition observes changes made by [refresh].
 *
 * Also tracks whether a checkout was opened ([noteCheckoutOpened]), in memory and under the
 * [PENDING_KEY] SharedPreferences flag, until [claimPending] consumes it.
 */
class StudentUpgradeEligibility(
    private val purchases: () -> List<EntitlementServer.StudentPurchase> = { emptyList() },
    private val prefs: () -> SharedPreferences? = { null },
    private val reads: () -> Boolean = { false },
    private val sellsFamilyPrice: () -> Boolean = { FamilyEdition.sellsFamilyPrice },
) {
    /** The derived answer, observable from composition. */
    var source: Source? by singletonStateOf<Source?>(null)
        private set

    /** The chip wording, derived from [source] and the family answer. */
    var wording: FamilyPrice.Wording? by singletonStateOf<FamilyPrice.Wording?>(null)
        private set

    // Any entry refuses the whole gate, not just the matching account; it lives only in this
    // process.
    private val refused = HashSet<String>()

    @Volatile
    var familyAnswer: FamilyAnswer? = null
        private set

    /** Set on the way to checkout, cleared when [claimPending] consumes it. */
    @Volatile
    private var pendingInMemory = false

    /**
     * Re-derive [source] and [wording] from the current facts. The purchases are only queried
     * when [reads] is true.
     */
    fun refresh() {
        val claims = reads()
        // With neither a purchase read nor a family price on sale, no fact can yield a source, so
        // both states are cleared without querying purchases.
        if (!claims && !sellsFamilyPrice()) {
            if (source != null) source = null
            if (wording != null) wording = null
            return
        }
        val held = if (claims) purchases() else emptyList()
        val next = decide(
            accountPurchases = held,
            refused = refused.isNotEmpty(),
            // The family answer only counts while this build sells the family price.
            family = familyAnswer?.takeIf { sellsFamilyPrice() },
        )
        // Writes happen only on change, so an unchanged refresh does not disturb observers of the
        // compose state.
        if (next != source) source = next
        // Wording gets the raw family answer even when the build no longer sells the family price;
        // only source drops it.
        val w: FamilyPrice.Wording? = FamilyPrice.wordingOf(next, familyAnswer)
        if (w != wording) wording = w
    }

    /**
     * Record a family-endpoint answer and re-derive. An eligible answer lifts earlier refusals.
     */
    fun noteFamilyAnswer(answer: FamilyAnswer) {
        familyAnswer = answer
        // Only an eligible answer lifts refusals; an ineligible one keeps them, and decide still
        // returns null.
        if (answer.eligible) refused.clear()
        refresh()
    }

    /**
     * Mark [accountId] as not eligible, drop the family answer and re-derive.
     */
    fun noteNotEligible(accountId: String) {
        refused.add(accountId)
        // A refusal drops the family answer, so a later refresh cannot fall back to it until a new
        // answer arrives.
        familyAnswer = null
        refresh()
    }

    /** True once [accountId] was marked not eligible in this process. */
    fun wasRefused(accountId: String): Boolean = accountId in refused

    /**
     * Does this account hold a non-revoked student purchase? A synchronous read that ignores
     * refusals and the family answer.
     */
    fun standsOnStudentPurchase(): Boolean =
        reads() && decide(purchases()) != null

    /**
     * Mark that checkout was opened, in memory and in prefs (when available).
     */
    fun noteCheckoutOpened() {
        pendingInMemory = true
        prefs()?.edit { putBoolean(PENDING_KEY, true) }
    }

    /**
     * Consume the pending checkout fact, if present: returns `true` once per opened checkout
     * and clears it in memory and in prefs.
     */
    fun claimPending(): Boolean {
        // The prefs flag is read even when memory is clear, so a checkout opened before a process
        // restart is still claimed once.
        val pending = pendingInMemory || prefs()?.getBoolean(PENDING_KEY, false) == true
        if (!pending) return false
        pendingInMemory = false
        // Both copies are cleared, so a second call returns false until noteCheckoutOpened runs
        // again.
        prefs()?.edit { remove(PENDING_KEY) }
        return true
    }

    enum class Source(val wire: String) {
        DEVICE("device"),

        /** A non-revoked student purchase on the account. */
        ACCOUNT("account"),

        DEBUG("debug"),

        FAMILY("family"),

        CODE("code"),
    }

    companion object {
        const val PENDING_KEY = "bradania.upgrade.checkoutPending"

        /**
         * The gate's pure core, with every fact passed in. First match wins:
         *   1. [refused] → no source.
         *   2. a non-revoked account purchase → [Source.ACCOUNT].
         *   3. the family answer, if given → [FamilyPrice.sourceOf].
         */
        fun decide(
            accountPurchases: List<EntitlementServer.StudentPurchase>,
            refused: Boolean = false,
            family: FamilyAnswer? = null,
        ): Source? = when {
            // A refusal outranks even a held purchase, so a refused account sees no source at all.
            refused -> null
            // Revoked purchases are ignored; one non-revoked purchase is enough.
            accountPurchases.any { !it.revoked } -> Source.ACCOUNT
            family != null -> FamilyPrice.sourceOf(family)
            else -> null
        }
    }
}
