/*
 * Holds the Store that records whether the user has opened a first paper; init wires a
 * preferences-backed one from the application context, and the store stays null until then.
 */
package com.bradania.mendeley.billing

import android.content.Context

/**
 * Whether the user has opened a first paper, kept in a [Store].
 */
object FirstPaperOpening {
    /** Where the first-opening flag lives. */
    interface Store {
        fun opened(): Boolean
        fun markOpened()
    }

    private var store: Store? = null

    /** Wires the preferences-backed store from the application context. */
    fun init(context: Context) {
        store = PrefsStore(context.applicationContext.getSharedPreferences("first_paper_opening", Context.MODE_PRIVATE))
    }
}
