/*
 * Tracks, in private preferences, a trial offer that becomes owed once and is shown at most once.
 * init must run before the other calls. Until then the store is null, so noteOwed and markShown do
 * nothing, owed is false and shownAt is null. The first noteOwed stamps the owed time, and owed
 * stays true until markShown stamps the shown time; neither key is cleared here. Stay tracks
 * whether the user's own paper is open, and shows combines that with the other screen conditions.
 */
package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences

/**
 * The trial offer made once after the user has read one of their own papers for a while
 * (see [FirstPaperReadOfferEffect]): owed after the reading, shown once, when the library is
 * quiet and nothing else (welcome, terms, a queued paywall) stands in the way.
 */
object FirstPaperReadOffer {
    private const val PREFS = "first_paper_read_offer"
    private const val KEY_OWED_AT = "owedAt"
    private const val KEY_SHOWN_AT = "shownAt"

    private var store: SharedPreferences? = null

    /** Wires the store from the application context. */
    fun init(context: Context) {
        store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Records that the offer is owed; an offer already owed or shown is left as it is. */
    fun noteOwed() {
        val prefs = store ?: return
        // If either key is already present the first owed time is kept, so repeated reading never
        // resets or revives the offer.
        if (prefs.contains(KEY_OWED_AT) || prefs.contains(KEY_SHOWN_AT)) return
        prefs.edit().putLong(KEY_OWED_AT, System.currentTimeMillis()).apply()
    }

    /** Whether the offer is owed and has not been shown yet. */
    fun owed(): Boolean {
        val prefs = store ?: return false
        return prefs.contains(KEY_OWED_AT) && !prefs.contains(KEY_SHOWN_AT)
    }

    /** Marks the offer shown, so it is never made again. */
    fun markShown() {
        store?.edit()?.putLong(KEY_SHOWN_AT, System.currentTimeMillis())?.apply()
    }

    /** When the offer was shown, or null when it never was. */
    fun shownAt(): Long? = store?.takeIf { it.contains(KEY_SHOWN_AT) }?.getLong(KEY_SHOWN_AT, 0L)

    /** Whether the owed offer may be shown now: only while the trial can still be started. */
    fun shows(
        offerableTrial: Boolean,
        welcomeDone: Boolean,
        termsAccepted: Boolean,
        paywallQueued: Boolean,
        ownPaperOpen: Boolean,
    ): Boolean = offerableTrial && welcomeDone && termsAccepted && !paywallQueued && ownPaperOpen

    /**
     * One visit to the user's own paper: open from [opened] to [closed]. [clock] null keeps no
     * time.
     */
    class Stay(private val clock: (() -> Long)?) {
        private var openedAt: Long? = null

        fun opened() {
            // With no clock the visit is stamped 0 rather than left null, so take still sees the
            // paper as open.
            openedAt = clock?.invoke() ?: 0L
        }

        fun closed() {
            openedAt = null
        }

        /** Null when nothing is [owed]; otherwise true. */
        fun judge(owed: Boolean): Boolean? = if (owed) true else null

        /** Whether the owed offer finds the user's own paper still open. */
        fun take(owed: Boolean): Boolean = owed && openedAt != null
    }
}
