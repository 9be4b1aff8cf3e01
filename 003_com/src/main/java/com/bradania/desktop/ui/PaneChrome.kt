package com.bradania.desktop.ui

/**
 * Actions offered by a pane's chrome.
 */
class PaneChrome(
    /** Sends the pane to a second screen, or `null` when that isn't offered. */
    val secondScreen: (() -> Unit)?,
    val close: () -> Unit,
)
