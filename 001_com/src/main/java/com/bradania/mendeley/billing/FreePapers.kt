package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.mendeley.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * Papers read free while the trial is available.
 *
 * Up to [PAPERS] of them may be taken. They are kept in this device's shared preferences, so
 * clearing the app's data gives them back.
 */
object FreePapers {

    const val KEY = "bradania.purchase.freePaperFileIds"
    const val PAPERS = 3

    /**
     * What has been read free so far.
     *
     * Held as Compose state so the reading screens redraw when [claim] or [reset] change it.
     */
    private var idsState: List<String> by singletonStateOf(emptyList())

    val ids: List<String> get() = idsState

    @Volatile private var store: SharedPreferences? = null

    fun init(context: Context) {
        useStore(context.applicationContext.getSharedPreferences("purchase_allowance", Context.MODE_PRIVATE))
    }

    /**
     * Switches to [prefs] as the backing store and reloads the recorded papers from it.
     */
    internal fun useStore(prefs: SharedPreferences?) {
        store = prefs
        // A null store, a missing value or an undecodable one leaves the list empty.
        idsState = prefs?.let { FirstPaperAllowance.decode(it.getString(KEY, null)) }.orEmpty()
    }

    /**
     * The names a paper goes by: its file id, and its sha1 (lowercased) where one is known.
     */
    fun keys(fileId: String?, sha1: String? = null): List<String> =
        listOfNotNull(fileId?.takeIf { it.isNotBlank() }, sha1?.takeIf { it.isNotBlank() }?.lowercase())

    /** Whether the paper is among the ones already taken free. */
    fun covers(fileId: String?, sha1: String? = null, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        FreePapers.Rule.covers(keys(fileId, sha1), ids, entitlements.state)

    /** Whether another paper can still be taken at no cost. */
    fun hasRoom(entitlements: Entitlements = BillingStore.entitlements): Boolean = FreePapers.Rule.hasRoom(ids, entitlements.state)

    fun lets(keys: Collection<String>, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        FreePapers.Rule.lets(keys, ids, entitlements.state)

    /** The paywall variant to show once the free papers are used up, or null. */
    fun wallPaper(entitlements: Entitlements = BillingStore.entitlements): Analytics.PaywallPaper? =
        FreePapers.Rule.wallPaper(ids, entitlements.state)

    /**
     * Records [key] as a free paper, only if there is room and neither it nor one of [aliases]
     * is recorded already.
     *
     * Returns the new count, or null when nothing was recorded.
     */
    fun claim(key: String, aliases: Collection<String> = emptyList(), entitlements: Entitlements = BillingStore.entitlements): Int? {
        // Before init, nothing is recorded and every claim returns null.
        val prefs = store ?: return null
        // Reading, deciding and writing under one lock keeps two concurrent claims from both
        // seeing room and exceeding PAPERS; the shelf is reread from prefs rather than idsState so
        // the decision uses what was last written.
        val shelf = synchronized(this) {
            val onShelf = FirstPaperAllowance.decode(prefs.getString(KEY, null))
            // Aliases are lowercased to match keys(), which lowercases the sha1; a differently
            // cased alias would otherwise miss and the same paper could be taken twice.
            val shelf = FreePapers.Rule.claimed(key, aliases.map { it.lowercase() }, onShelf, entitlements.state) ?: return@synchronized null
            prefs.edit().putString(KEY, FirstPaperAllowance.encode(shelf)).apply()
            shelf
        } ?: return null
        // Compose state and analytics are updated outside the lock, only after a successful write.
        idsState = shelf
        Analytics.purchaseFreePaper(shelf.size)
        return shelf.size
    }

    /** Wipes the recorded papers. */
    fun reset() {
        // The state is cleared even before init, when there is no store to write to.
        store?.let { it.edit().remove(KEY).apply() }
        idsState = emptyList()
    }

    /**
     * The decisions, without the device or the billing store.
     */
    internal object Rule {

        /**
         * Papers taken during the trial stay open after it expires; no other state is covered.
         * Empty keys never match.
         */
        fun covers(keys: Collection<String>, ids: List<String>, state: Entitlements.State): Boolean =
            (state == Entitlements.State.TrialAvailable || state == Entitlements.State.TrialExpired) &&
                keys.any { it.isNotEmpty() && it in ids }

        fun hasRoom(ids: List<String>, state: Entitlements.State): Boolean =
            state == Entitlements.State.TrialAvailable && ids.size < PAPERS

        /** Whether the trial's free papers are all taken. */
        fun isFull(ids: List<String>, state: Entitlements.State): Boolean =
            state == Entitlements.State.TrialAvailable && ids.size >= PAPERS

        /** Whether a paper may be opened: it was taken already, or there is room for one more. */
        fun lets(keys: Collection<String>, ids: List<String>, state: Entitlements.State): Boolean =
            covers(keys, ids, state) || hasRoom(ids, state)

        /**
         * Only while the trial is available and all PAPERS are taken, so with 3 ids recorded this
         * yields FOURTH.
         */
        fun wallPaper(ids: List<String>, state: Entitlements.State): Analytics.PaywallPaper? =
            Analytics.PaywallPaper.FOURTH.takeIf { isFull(ids, state) }

        /**
         * A paper is refused when its key or any non-empty alias is already recorded, so one paper
         * known by file id and by sha1 counts once. With 2 ids recorded and PAPERS = 3, a new key
         * gives a list of 3.
         */
        fun claimed(key: String, aliases: Collection<String>, ids: List<String>, state: Entitlements.State): List<String>? =
            if (key.isNotEmpty() && hasRoom(ids, state) && key !in ids && aliases.none { it.isNotEmpty() && it in ids })
                ids + key
            else null

        /** Whether all free papers have been used, regardless of the trial state. */
        fun offersAfterReading(ids: List<String>): Boolean = ids.size >= PAPERS
    }
}

/** Claims [paper] as one of [papers], by its file id and, as an alias, its sha1. */
internal fun claim(papers: FreePapers, paper: com.bradania.desktop.workspace.OpenPaper): Int? =
    papers.claim(paper.fileId, papers.keys(null, paper.filehash))
