package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A request to open Settings on a specific [SettingsCategory], consumed once when
 * Settings opens on that tab. Held in memory only: not persisted.
 */
object SettingsRequest {
    /** The category to open next, or null when there is no pending request. */
    var category by mutableStateOf<SettingsCategory?>(null)
        /**
         * Only open and consume change it, so callers cannot set arbitrary values.
         */
        private set

    /** Ask Settings to open on [category]. */
    fun open(category: SettingsCategory) {
        // A later call replaces any pending category; only the last request is kept.
        this.category = category
    }

    /** Settings has opened on the requested tab; drop the request. */
    fun consume() {
        // Without clearing, every later opening of Settings would jump to this tab again.
        category = null
    }
}
