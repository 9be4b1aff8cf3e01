package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonStateOf

/**
 * A process-wide way to ask for the settings to open on a given category; the observer opens
 * that panel and then consumes the request.
 */
object SettingsRequest {

    /** The category to jump to (null = none). */
    var category: SettingsCategory? by singletonStateOf(null)
        /**
         * Only open and consume may change the request, so every write goes through this object.
         */
        private set

    fun open(category: SettingsCategory) {
        this.category = category
    }

    /** Call once acted on, so the same request isn't handled twice. */
    fun consume() {
        // Clearing to null lets a later open of the same category register as a fresh request.
        category = null
    }
}
