package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonStateOf
import java.io.File

/**
 * The router for which theme dialog is open, shared as process-wide state.
 */
object ThemeDialogs {
    /** Whether the new-theme dialog is open. */
    var newThemeOpen: Boolean by singletonStateOf(false)
    /** The theme file being renamed (null = closed). */
    var renaming: File? by singletonStateOf(null)
    /** The theme file pending deletion (null = closed). */
    var deleting: File? by singletonStateOf(null)
}
