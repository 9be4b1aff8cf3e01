/*
 * Keeps the first-paper-opened flag as one boolean in the given SharedPreferences, so it survives
 * restarts.
 */
package com.bradania.mendeley.billing

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * [FirstPaperOpening.Store] backed by a `SharedPreferences` file.
 */
internal class PrefsStore(private val prefs: SharedPreferences) : FirstPaperOpening.Store {
    /**
     * A missing key reads as false, so a fresh store counts as never opened.
     */
    override fun opened(): Boolean = prefs.getBoolean("bradania.firstPaperOpened", false)
    override fun markOpened() {
        // The edit extension applies asynchronously by default; the key must match the one read in
        // opened().
        prefs.edit { putBoolean("bradania.firstPaperOpened", true) }
    }
}
