package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.companion.ResearchThemes.Renamed
import com.bradania.desktop.i18n.Strings

/**
 * What the rename dialog does for a given outcome: dismiss when done or
 * unchanged, otherwise show the reason and stay open.
 */
internal suspend fun runRenameTheme(
    rename: suspend (String) -> Renamed,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Every Renamed outcome is handled; Done and Unchanged both close the dialog.
    when (rename(name.value)) {
        is Renamed.Done, Renamed.Unchanged -> onDismiss()

        // Taken: name the file stem the theme would be saved under, not the text as typed.
        Renamed.Taken -> problem.value =
            Strings.get("theme.rename.taken", ResearchThemes.fileStem(name.value.trim()))

        // Invalid and Failed share one message.
        Renamed.Invalid, Renamed.Failed -> problem.value =
            Strings.get("theme.change.failed")
    }
    // Runs after every handled outcome, including dismissal, so busy never stays set unless rename
    // throws.
    busy.value = false
}
