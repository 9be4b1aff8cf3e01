package com.bradania.desktop.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * Host state for one floating menu at a time. Opening a second menu while one is already
 * showing just moves it to the new anchor.
 */
@Stable
class ContextMenuHostState {
    /** Where the open menu anchors; null = no menu open. */
    var at by mutableStateOf<Offset?>(null)
        private set

    /**
     * Bumped on every [open], even when a menu is already showing and `at` is simply moved.
     */
    var openings by mutableStateOf(0)
        /**
         * Lets observers restart per opening even when at stays non-null, for example to replay an
         * entry animation.
         */
        private set

    /** Open (or move) the menu to anchor at [at]. */
    fun open(at: Offset) {
        this.at = at
        // Bumped after at is set, so a recomposition seeing the new count also sees the new
        // anchor.
        openings++
    }

    /** Close the menu. */
    fun dismiss() {
        // Leaves openings unchanged; the next open still bumps it.
        at = null
    }

    val isOpen: Boolean get() = at != null
}
