package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** Which theme dialog is requested: new theme, rename or delete. */
internal object ThemeDialogs {
    /**
     * Compose state, so setting any of these recomposes whatever reads it to show or hide the
     * dialog.
     */
    var newThemeOpen by mutableStateOf(false)
    var renaming by mutableStateOf<File?>(null)
    var deleting by mutableStateOf<File?>(null)
}
