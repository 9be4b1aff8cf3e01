/*
 * Keeps, in its own private preferences file, when the one-time trial offer was shown. shownAt
 * reads that time back and answers null both before init and while no time is stored.
 */
package com.bradania.mendeley.billing

import android.content.Context
import android.content.SharedPreferences

/**
 * The trial offer made once after the user has read one of their own papers; other one-time
 * cards read [shownAt] so they never show on the same day as it.
 */
object FirstPaperReadOffer {
    private const val PREFS = "first_paper_read_offer"
    /**
     * shownAt checks contains on this key first, so an absent key reads as null instead of as the
     * getLong default.
     */
    private const val KEY_SHOWN_AT = "shownAt"

    /**
     * Null until init; reads go through a safe call, so an early read answers null instead of
     * failing.
     */
    private var store: SharedPreferences? = null

    /** Wires the store from the application context. */
    fun init(context: Context) {
        store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** When the offer was shown, or null when it never was (or before [init]). */
    fun shownAt(): Long? = store?.takeIf { it.contains(KEY_SHOWN_AT) }?.getLong(KEY_SHOWN_AT, 0L)
}
