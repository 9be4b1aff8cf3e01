package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.zotero.ui.singletonStateOf

import java.io.File

/**
 * The shared open-state of the theme dialogs.
 *
 * `newThemeOpen` is a plain flag for the "New theme" dialog. `renaming`/`deleting` carry
 * the specific theme being acted on, or null while the dialog is closed.
 *
 * All three default to their "dialog closed" state.
 */
object ThemeDialogs {
    /**
     * Each property is backed by singleton state, so every screen reading it sees the same open
     * dialog.
     */
    var newThemeOpen by singletonStateOf(false)
    /**
     * A non-null file both opens the dialog and names its target; setting null closes it.
     */
    var renaming by singletonStateOf<File?>(null)
    var deleting by singletonStateOf<File?>(null)
}
