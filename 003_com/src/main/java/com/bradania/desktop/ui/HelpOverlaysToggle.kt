package com.bradania.desktop.ui

/** Flips the overlay help flag. */
internal class HelpOverlaysToggle {
    /**
     * Returns the negation of the given flag; it keeps no state of its own.
     */
    suspend operator fun invoke(enabled: Boolean): Boolean = !enabled
}
